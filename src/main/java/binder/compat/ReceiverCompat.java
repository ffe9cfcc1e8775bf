package binder.compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.google.errorprone.annotations.ResultIgnorabilityUnspecified;

/** Backward-compatibility implementation(s) for {@code BroadcastReceiver}. */
public final class ReceiverCompat {
	@ResultIgnorabilityUnspecified
    @Deprecated
    public static Intent registerCompat(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // The flag-taking overload is used only when needsExportFlag() is true; RECEIVER_EXPORTED lets
        // broadcasts from other apps reach the receiver.
        if (needsExportFlag())
            return context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        else
            return context.registerReceiver(receiver, filter);
    }

    /** Android 13 (TIRAMISU) and later require a receiver's export flag. */
    private static boolean needsExportFlag() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }
}
