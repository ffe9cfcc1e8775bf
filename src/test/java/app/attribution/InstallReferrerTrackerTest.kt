/*
 * Checks that InstallReferrerTracker binds to the store's referrer service, asks it once for this
 * package's referrer, logs the answer under the Analytics tag and unbinds, and that a bind that is
 * refused or throws logs nothing. Robolectric's shadow application plays the store: it maps the
 * bind intent to a local stub and calls onServiceConnected directly, so the whole exchange runs
 * synchronously inside start.
 */
package app.attribution

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import install.referrer.InstallReferrerService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class InstallReferrerTrackerTest {
    private val app = shadowOf(RuntimeEnvironment.getApplication())
    private val action = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"
    private val activity = Robolectric.buildActivity(Activity::class.java).create().get()
    /**
     * Every message logged under the Analytics tag, in order; the assertions compare the whole
     * list, so an extra event fails them.
     */
    private fun events() = ShadowLog.getLogsForTag("Analytics").map { it.msg }

    @Test
    fun readsTheReferrerOnceAndUnbinds() {
        var asked: String? = null
        val service = object : InstallReferrerService.Stub() {
            override fun getInstallReferrer(bundle: Bundle): Bundle {
                asked = bundle.getString("package_name")
                return Bundle().apply { putString("install_referrer", "utm_source=test") }
            }
        }
        app.setComponentNameAndServiceForBindServiceForIntent(Intent(action).setPackage("com.android.vending"),
            ComponentName("com.android.vending", "Referrer"), service)
        app.setBindServiceCallsOnServiceConnectedDirectly(true)
        InstallReferrerTracker.start(activity)
        // The second start must neither call the service again nor log a second event, so the
        // event list below holds exactly one entry.
        InstallReferrerTracker.start(activity)
        assertEquals(activity.packageName, asked)
        assertEquals(listOf("InstallReferrer {install_referrer=utm_source=test}"), events())
        // Exactly one connection is unbound after two starts.
        assertEquals(1, app.unboundServiceConnections.size)
    }

    @Test
    fun aRefusedOrFailedBindRecordsNothing() {
        // First start: no service answers this action, so the bind fails.
        app.declareActionUnbindable(action)
        InstallReferrerTracker.start(activity)
        // Second start: bindService itself throws; start must not let it escape, since an escaped
        // exception would fail the test before the assertion.
        app.setThrowInBindService(SecurityException("no store"))
        InstallReferrerTracker.start(activity)
        assertEquals(emptyList<String>(), events())
    }
}
