/*
 * Checks ReceiverService.Stub.Proxy: null and empty Bundles reach a hand-written stub as different
 * values, and an unhandled transaction falls back to the static defaultImpl.
 */
package ppml.receiver

import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReceiverServiceTest {
    @After
    fun reset() { ReceiverService.Stub.Proxy.defaultImpl = null }

    @Test
    fun deliverReachesTheStubTellingNullFromEmpty() {
        val stub = object : ReceiverService.Stub() {
            override fun deliver(b: Bundle?) = b?.size() ?: -1
            override fun asBinder() = this
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                data.enforceInterface("com.facebook.ppml.receiver.IReceiverService")
                // A leading 0 marks a null Bundle, and anything else means the Bundle follows;
                // deliver answers -1 for null and the entry count otherwise.
                val b = if (data.readInt() != 0) Bundle.CREATOR.createFromParcel(data) else null
                reply!!.writeNoException()
                reply.writeInt(deliver(b))
                return true
            }
        }
        val proxy = ReceiverService.Stub.asInterface(stub)!!
        assertTrue(proxy is ReceiverService.Stub.Proxy)
        assertEquals(-1, proxy.deliver(null))
        assertEquals(0, proxy.deliver(Bundle()))
        assertEquals(1, proxy.deliver(Bundle().apply { putInt("k", 1) }))
    }

    @Test
    fun fallsBackToTheDefaultImplementationWhenTheCodeIsNotHandled() {
        ReceiverService.Stub.Proxy.defaultImpl = object : ReceiverService {
            override fun deliver(b: Bundle?) = 42
            override fun asBinder(): IBinder? = null
        }
        // A bare Binder handles none of the service's codes, so the transaction goes unhandled and
        // the proxy's answer comes from defaultImpl.
        assertEquals(42, ReceiverService.Stub.asInterface(Binder())!!.deliver(Bundle()))
    }
}
