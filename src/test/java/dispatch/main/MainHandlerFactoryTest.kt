/*
 * Checks that createMainHandler keeps the given looper and marks messages asynchronous only when
 * asked, and that MainHandlerDispatcher runs blocks later on its handler's looper.
 */
package dispatch.main

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainHandlerFactoryTest {
    @Test
    fun createMainHandlerIsAsyncOnTheGivenLooperOnlyWhenAsked() {
        val thread = HandlerThread("t").apply { start() }
        // The message is queued a minute ahead so it stays pending, and isAsynchronous then shows
        // the flag the handler set when it enqueued it.
        fun async(h: Handler) = h.obtainMessage().also { h.sendMessageDelayed(it, 60_000) }.isAsynchronous
        val a = MainHandlerFactory.createMainHandler(thread.looper, true)
        val p = MainHandlerFactory.createMainHandler(thread.looper, false)
        assertSame(thread.looper, a.looper)
        assertSame(thread.looper, p.looper)
        assertTrue(async(a))
        assertFalse(async(p))
        thread.quit()
    }

    @Test
    fun dispatcherRunsBlocksOnItsHandler() {
        val d = MainHandlerDispatcher(Handler(Looper.getMainLooper()))
        var ran = false
        CoroutineScope(d).launch { ran = Looper.myLooper() == Looper.getMainLooper() }
        assertFalse(ran)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ran)
        // Robolectric runs the test on the main looper's thread, so the immediate variant needs no
        // dispatch there.
        assertFalse(d.immediate.isDispatchNeeded(d))
    }
}
