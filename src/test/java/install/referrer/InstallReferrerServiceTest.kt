/*
 * Checks that Stub.asInterface returns the stub itself in-process but wraps a foreign binder in a
 * Proxy, and that the proxy carries a Bundle, or null, through a transaction and back.
 */
package install.referrer

import android.os.Binder
import android.os.Bundle
import android.os.Parcel
import binder.compat.ParcelHelper
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InstallReferrerServiceTest {
    @Test
    fun localObjectInProcessAndProxyRoundTripsTheBundleAcrossABinder() {
        val stub = object : InstallReferrerService.Stub() {
            override fun getInstallReferrer(b: Bundle?) = b?.let { Bundle().apply { putString("install_referrer", "from " + it.getString("package_name")) } }
            // Writes the no-exception marker ahead of the result, and returns true only for code
            // 1, so any other code reports as unhandled.
            override fun handleTransaction(op: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                val out = getInstallReferrer(ParcelHelper.readTypedObject(data, Bundle.CREATOR))
                reply!!.writeNoException()
                ParcelHelper.writeTypedObject(reply, out)
                return op == 1
            }
        }
        assertSame(stub, InstallReferrerService.Stub.asInterface(stub))
        // A plain Binder has no local interface attached, so asInterface must build a Proxy for
        // it, and its onTransact forwards each call to the stub.
        val remote = object : Binder() {
            override fun onTransact(c: Int, d: Parcel, r: Parcel?, f: Int) = stub.transact(c, d, r, f)
        }
        val proxy = InstallReferrerService.Stub.asInterface(remote)!!
        assertTrue(proxy is InstallReferrerService.Stub.Proxy)
        val got = proxy.getInstallReferrer(Bundle().apply { putString("package_name", "p") })
        assertEquals("from p", got.getString("install_referrer"))
        assertNull(proxy.getInstallReferrer(null))
    }
}
