/*
 * Checks Result's success and failure states and its exception handling, Pair and the to infix,
 * and Version's packing, ordering, printing and range checks.
 */
package app.result

import org.junit.Assert.*
import org.junit.Test

class ResultTest {
    @Test
    fun resultTellsSuccessFromFailureAndHandsBackTheException() {
        val ok = Result<Int>(5)
        assertTrue(ok.isSuccess && !ok.isFailure)
        assertNull(ok.exceptionOrNull())
        // throwOnFailure on a success value returns without throwing.
        ok.value.throwOnFailure()
        val e = IllegalStateException("x")
        // createFailure wraps e so that Result reports a failure and hands back that same
        // exception.
        val bad = Result<Int>(createFailure(e))
        assertTrue(bad.isFailure && !bad.isSuccess)
        assertSame(e, bad.exceptionOrNull())
        assertSame(e, assertThrows(IllegalStateException::class.java) { bad.value.throwOnFailure() })
        val s = RuntimeException()
        // Self-suppression must be skipped rather than thrown, so only s ends up listed.
        e.addSuppressed(e)
        e.addSuppressed(s)
        assertEquals(listOf(s), e.suppressedExceptions)
    }

    @Test
    fun pairAndTo() {
        val p = 1 to "a"
        assertEquals(Pair(1, "a"), p)
        assertEquals("(1, a)", p.toString())
    }

    @Test
    fun versionPacksOrdersPrintsAndRejectsOutOfRange() {
        val v = Version(1, 6, 10)
        // 67082 = 1×65536 + 6×256 + 10: each part takes one byte of the code.
        assertEquals(67082, v.code)
        assertEquals("1.6.10", v.toString())
        assertEquals(Version.current, v)
        // Ordering goes by major, then minor, then patch: 1.6.255 is still below 1.7.0.
        assertTrue(Version(1, 6, 9) < v && v < Version(1, 7, 0) && Version(1, 6, 255) < Version(1, 7, 0))
        assertTrue(Version(1, 255, 255) < Version(2, 0, 0))
        Version(255, 255, 255)
        // Each part must lie in 0..255; 256 or -1 in any part is rejected.
        for (p in listOf(intArrayOf(256, 0, 0), intArrayOf(0, -1, 0), intArrayOf(0, 0, 256)))
            assertThrows(IllegalArgumentException::class.java) { Version(p[0], p[1], p[2]) }
    }
}
