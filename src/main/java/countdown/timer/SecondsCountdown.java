package countdown.timer;

public class SecondsCountdown extends TimedCallback<SecondsCountdown.OnFinishedListener> {

    /**
     * Gets called when the timed task has finished.
     *
     * <p> This only gets called if a payload has been set via {@link #start(OnFinishedListener)}.
     */
    public interface OnFinishedListener {
        void onFinished();
    }

    public SecondsCountdown(int seconds) {
        // Multiplied as int before widening: 90 gives 90000 ms, and inputs above 2147483 overflow.
        // Zero or negative seconds make start do nothing.
        super(seconds * 1000);
    }

    @Override
    public void onTimeout() {
        if (payload != null) {
            payload.onFinished();
        }
    }

    public void start(OnFinishedListener payload) {
        schedule(payload);
    }
}
