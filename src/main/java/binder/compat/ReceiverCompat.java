package binder.compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import binder.compat.g_2;

import com.google.errorprone.annotations.ResultIgnorabilityUnspecified;

/** Backward-compatibility implementation(s) for {@code BroadcastReceiver}. */
public final class ReceiverCompat extends d0.a_2 {
	@ResultIgnorabilityUnspecified
    @Deprecated
    public static Intent registerCompat(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // The flag-taking overload is used only when g_2.a() is true; RECEIVER_EXPORTED lets
        // broadcasts from other apps reach the receiver.
        if (g_2.a())
            return context.registerReceiver(receiver, filter, g_2.a() ? Context.RECEIVER_EXPORTED : 0);
        else
            return context.registerReceiver(receiver, filter);
    }
}
