/*
 * Checks the binder helpers by wiring a RemoteProxy directly to an in-process InterfaceStub.
 * Requests written through the proxy reach handleTransaction with their op code and flags, and
 * replies and remote exceptions come back. A proxy whose descriptor differs from the stub's is
 * refused with SecurityException before the handler runs. Also checks that ReceiverCompat
 * registers receivers as exported.
 */
package binder.compat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import android.os.Parcel
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BinderCompatTest {
    @Test
    fun stubChecksDescriptorAndProxyTransactsOneWayOrForResult() {
        val calls = mutableListOf<String>()
        val stub = object : InterfaceStub("d") {
            override fun handleTransaction(op: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                calls += "$op ${data.readString()} $flags"
                // Op 9 answers with an exception in the reply, which the proxy must rethrow; other
                // ops write the no-exception header and "r". reply is null for one-way calls,
                // hence the safe call.
                if (op == 9) reply!!.writeException(IllegalStateException("boom"))
                else reply?.run { writeNoException(); writeString("r") }
                return true
            }
        }
        val proxy = RemoteProxy(stub, "d")
        // Each request parcel comes from the proxy; the handler reads back the one string written
        // here.
        fun req(s: String) = proxy.obtainRequestParcel().apply { writeString(s) }
        proxy.transactOneway(5, req("a"))
        proxy.transactForResult(7, req("b"))
        val reply = proxy.transactForReply(req("c"))
        assertEquals("r", reply.readString())
        // The one-way call carries FLAG_ONEWAY and the others 0; transactForReply uses op 1.
        assertEquals(listOf("5 a ${IBinder.FLAG_ONEWAY}", "7 b 0", "1 c 0"), calls)
        assertEquals("boom", assertThrows(IllegalStateException::class.java) { proxy.transactForResult(9, req("x")) }.message)
        assertThrows(SecurityException::class.java) { RemoteProxy(stub, "other").run { transactForResult(7, obtainRequestParcel()) } }
        // Still 4 entries: the mismatched descriptor never reached handleTransaction.
        assertEquals(4, calls.size)
        // queryLocalInterface returns the stub itself for its own descriptor.
        assertSame(stub, stub.queryLocalInterface("d"))
    }

    @Test
    fun receiverCompatRegistersExported() {
        val app = RuntimeEnvironment.getApplication()
        val r = object : BroadcastReceiver() { override fun onReceive(c: Context, i: Intent) {} }
        ReceiverCompat.registerCompat(app, r, IntentFilter("x"))
        // The registration's flags must equal RECEIVER_EXPORTED.
        assertEquals(Context.RECEIVER_EXPORTED, shadowOf(app).registeredReceivers.single { it.broadcastReceiver === r }.flags)
    }
}
