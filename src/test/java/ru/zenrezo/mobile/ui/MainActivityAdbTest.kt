/*
 * Drives the main screen's access dialog under Robolectric. The test types the pairing port, the
 * six-digit code and the connect port of a WirelessDebuggingStandIn adbd, then taps the pair
 * button; the dialog must close and the Wireless ADB access badge must appear. setUp closes the
 * all-files route so pairing is the route taken, and points zedi.server at closedServerUrl().
 * tearDown disconnects the manager and stops adbd.
 */
package ru.zenrezo.mobile.ui

import android.app.AppOpsManager
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import ru.zenrezo.mobile.adb.forgetDiscovery
import ru.zenrezo.mobile.model.AccessMode
import ru.zenrezo.mobile.net.closedServerUrl
import ru.zenrezo.mobile.storage.ZediAdbManager
import ru.zenrezo.mobile.stubs.WirelessDebuggingStandIn

/** Job 11 from the access dialog: port and 6-digit code typed, paired and connected through the stand-in adbd. */
@RunWith(RobolectricTestRunner::class)
class MainActivityAdbTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private lateinit var adbd: WirelessDebuggingStandIn

    @Before
    fun setUp() {
        // The external dir is added first because isExternalStorageManager needs one under
        // Robolectric; MODE_IGNORED then keeps the direct route closed.
        ShadowEnvironment.addExternalDir("emulated0")
        shadowOf(ctx.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, ctx.applicationInfo.uid, ctx.packageName, AppOpsManager.MODE_IGNORED)
        // This code must match the one typed into the dialog below.
        adbd = WirelessDebuggingStandIn(pairingCode = "482913").start()
        // Runs before the activity starts, so the dialog pairs against this test's own adbd.
        ZediAdbManager.getInstance(ctx).forgetDiscovery()
        System.setProperty("zedi.server", closedServerUrl())
    }

    @After
    fun tearDown() {
        ZediAdbManager.getInstance(ctx).disconnectQuietly()
        adbd.close()
        System.clearProperty("zedi.server")
    }

    @Test
    fun typedPortAndCodePairConnectAndTheBadgeShowsWirelessDebugging() {
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val screen = activity.window.decorView
        views(screen).filterIsInstance<TextView>().first { it.text.toString() == "Настроить доступ к папке игры" }.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val all = views(dialog.window!!.decorView)
        // Fields are found by their hint text, so renaming a hint in the dialog breaks this lookup
        // with NoSuchElementException.
        val edits = all.filterIsInstance<EditText>().associateBy { it.hint.toString() }
        edits.getValue("Порт окна кода").setText(adbd.pairingPort.toString())
        edits.getValue("6-значный код").setText("482913")
        edits.getValue("Основной порт (авто)").setText(adbd.connectPort.toString())
        all.filterIsInstance<TextView>().first { it.text.toString() == "Сопрячь по 6-значному коду" }.performClick()

        // await polls until each condition holds, because the dialog closes and the badge updates
        // only after connect finishes.
        await("dialog closed after connect") { !dialog.isShowing }
        await("access badge") {
            views(screen).filterIsInstance<TextView>().any { it.text.toString() == "Доступ: ${AccessMode.WIRELESS_ADB.labelRu}" }
        }
        // Exactly one paired key shows the flow went through pairing with the typed code, not only
        // through a connect.
        assertEquals(1, adbd.pairedKeys().size)
        assertFalse(activity.isFinishing)
    }
}
