package countdown.timer;

/**
 * A delay of zero or less makes start a no-op.
 */
public class MillisCountdown extends TimedCallback<MillisCountdown.OnExpiredListener> {
    /**
     * Gets called when the timed task has finished.
     *
     * <p> This only gets called if a payload has been set via {@link #start(OnExpiredListener)}.
     */
    public interface OnExpiredListener {
        void onExpired();
    }

    public MillisCountdown(long millis) {
        super(millis);
    }

    @Override
    public void onTimeout() {
        if (payload != null) {
            payload.onExpired();
        }
    }

    public void start(OnExpiredListener payload) {
        schedule(payload);
    }

    /**
     * Stops a pending expiry. The listener stays set, and start replaces it.
     */
    public void cancel() {
        cancelTimer();
    }
}
