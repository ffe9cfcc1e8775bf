package binder.compat;

import android.os.Handler;
import android.os.Looper;

/**
 * Messages are dispatched on the thread of the looper passed in, which need not be the main
 * looper.
 */
public class MainLooperHandler extends Handler {
    /**
     * Use the provided {@link Looper} instead of the default one.
     *
     * @param looper The looper, must not be null.
     */
    public MainLooperHandler(Looper looper) {
        super(looper);
    }

    /**
     * Use the provided {@link Looper} instead of the default one and take a callback interface in
     * which to handle messages.
     *
     * @param looper The looper, must not be null.
     * @param callback The callback interface in which to handle messages, or null.
     */
    public MainLooperHandler(Looper looper, Callback callback) {
        // A non-null callback sees each message first; returning true skips handleMessage.
        super(looper, callback);
    }
}
