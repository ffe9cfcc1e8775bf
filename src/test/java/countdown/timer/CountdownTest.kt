/*
 * Checks the countdown timers in real time: a listener fires once after its delay, while zero or
 * negative delays, cancel and a second start each keep the pending call from happening.
 */
package countdown.timer

import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Collections

class CountdownTest {
    private val hits = Collections.synchronizedList(mutableListOf<String>())

    /**
     * Polls for n hits for up to 100 × 20 ms, then waits 300 ms more so that a listener which
     * should not fire has time to show up.
     */
    private fun waitFor(n: Int) {
        repeat(100) { if (hits.size < n) Thread.sleep(20) }
        Thread.sleep(300)
    }

    @Test
    fun listenerRunsOnceAfterTheDelay() {
        val c = MillisCountdown(150)
        c.start { hits += "m" }
        assertEquals(0, hits.size)
        waitFor(1)
        assertEquals(listOf("m"), hits)
        c.cancel()
    }

    @Test
    fun nothingForNonPositiveDelayAndCancelOrNewStartStopsThePendingOne() {
        MillisCountdown(0).start { hits += "zero" }
        SecondsCountdown(-1).start { hits += "negative" }
        MillisCountdown(100).apply { start { hits += "cancelled" }; cancel() }
        val c = MillisCountdown(100)
        c.start { hits += "old" }
        c.start { hits += "new" }
        waitFor(1)
        assertEquals(listOf("new"), hits)
        c.cancel()
    }
}
