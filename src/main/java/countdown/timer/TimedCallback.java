/*
 * Runs onTimeout once on a java.util.Timer thread after delayMillis and keeps the payload for
 * subclasses to use. schedule replaces any pending timer and cancelTimer stops it; a delay of zero
 * or less, or a null payload, schedules nothing.
 */
package countdown.timer;

import java.util.Timer;
import java.util.TimerTask;

public abstract class TimedCallback<T> {

    public T payload;
    public Timer timer;
    public long delayMillis;

    public TimedCallback(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    public boolean isImmediate() {
        return delayMillis <= 0;
    }

    public void schedule(T payload){
        if(isImmediate()){
            return;
        }

        if (payload == null) {
            return;
        }

        this.payload = payload;

        // Cancelling first keeps at most one pending timer per instance.
        cancelTimer();

        timer = new Timer();
        final Timer current = timer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                onTimeout();
                // Ends the timer's thread once its only task has run.
                current.cancel();
            }
        }, delayMillis);
    }

    public void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public abstract void onTimeout();
}
