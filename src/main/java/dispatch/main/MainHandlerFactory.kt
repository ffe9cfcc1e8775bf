/*
 * Builds Handlers for a Looper, making them asynchronous when asked and the platform allows it,
 * and uses one on the main looper for the shared main dispatcher.
 */
package dispatch.main

import android.annotation.SuppressLint
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

internal class MainHandlerFactory {
    companion object {
        /**
         * Built once when the companion loads; any exception from handler creation yields null
         * instead of failing.
         */
        private val mainDispatcher: MainDispatcherBase? = runCatching {
            MainHandlerDispatcher(createMainHandler(Looper.getMainLooper(), true))
        }.getOrNull()

        @Volatile
        private var choreographer: Choreographer? = null

        // Async handlers come from Handler.createAsync on API 28+, and from the hidden constructor before that.
        @SuppressLint("NewApi")
        fun createMainHandler(looper: Looper, async: Boolean): Handler {
            // Below Jelly Bean, or when async is false, a plain Handler is returned.
            return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || !async) {
                Handler(looper)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val method = Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
                // Null receiver because createAsync is static.
                method.invoke(null, looper) as Handler
            } else {
                try {
                    val ctor = Handler::class.java.getDeclaredConstructor(
                        Looper::class.java,
                        Handler.Callback::class.java,
                        Boolean::class.javaPrimitiveType
                    )
                    ctor.newInstance(looper, null, true)
                } catch (_: NoSuchMethodException) {
                    // A missing constructor falls back to a plain handler; other reflection errors
                    // propagate to the caller.
                    Handler(looper)
                }
            }
        }
    }
}
