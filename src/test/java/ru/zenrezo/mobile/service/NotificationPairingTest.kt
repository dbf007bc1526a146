package ru.zenrezo.mobile.service

import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import ru.zenrezo.mobile.adb.forgetDiscovery
import ru.zenrezo.mobile.service.WirelessPairingService.Companion.ACTION_MDNS_UPDATE
import ru.zenrezo.mobile.service.WirelessPairingService.Companion.ACTION_PAIRING_RESULT
import ru.zenrezo.mobile.service.WirelessPairingService.Companion.ACTION_START
import ru.zenrezo.mobile.service.WirelessPairingService.Companion.ACTION_STOP
import ru.zenrezo.mobile.storage.ZediAdbManager
import ru.zenrezo.mobile.stubs.WirelessDebuggingStandIn
import ru.zenrezo.mobile.util.ZediPrefs

/** Job 12: the pairing notification and its reply field, against the adbd stand-in on loopback. */
@RunWith(RobolectricTestRunner::class)
class NotificationPairingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)!!
    private lateinit var adbd: WirelessDebuggingStandIn
    private lateinit var adb: ZediAdbManager

    @Before
    fun setUp() {
        adbd = WirelessDebuggingStandIn(pairingCode = "482913").start()
        adb = ZediAdbManager.getInstance(app)
        adb.forgetDiscovery()
    }

    @After
    fun tearDown() {
        adb.forgetDiscovery()
        adbd.close()
    }

    private fun title(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TITLE).toString()
    private fun body(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TEXT).toString()
    private fun results() = shadowOf(app).broadcastIntents.filter { it.action == ACTION_PAIRING_RESULT }

    private fun await(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
        ShadowLooper.idleMainLooper()
    }

    /**
     * As the system does with a notification reply: the typed text goes into a fill-in intent as
     * RemoteInput results and the action's PendingIntent is sent with it; the receiver then runs.
     * Waits for the result broadcast (or, given, for another end).
     */
    private fun reply(n: Notification, typed: String, until: (() -> Boolean)? = null) {
        val action = n.actions.single { it.remoteInputs != null }
        val fill = Intent()
        RemoteInput.addResultsToIntent(action.remoteInputs, fill, Bundle().apply { putCharSequence(action.remoteInputs[0].resultKey, typed) })
        shadowOf(app).clearBroadcastIntents()
        action.actionIntent.send(app, 0, fill)
        await("reply \"$typed\"", until ?: { results().isNotEmpty() })
    }

    private fun startService(): ServiceController<WirelessPairingService> =
        Robolectric.buildService(WirelessPairingService::class.java, Intent(app, WirelessPairingService::class.java).setAction(ACTION_START))
            .create().startCommand(0, 1)

    @Test
    fun notificationReplyPairsAndConnects_serviceStopsWhenConnected() {
        val ctl = startService()
        val service = shadowOf(ctl.get())
        val waiting = service.lastForegroundNotification
        assertEquals(WirelessPairingService.NOTIF_ID, service.lastForegroundNotificationId)
        assertEquals("ZEDI: Ожидание Беспроводной отладки", title(waiting))
        assertEquals(WirelessPairingService.KEY_PAIRING_CODE, waiting.actions.single().remoteInputs.single().resultKey)

        // mDNS finds both ports (as the tracker's callbacks set them) and the manager broadcasts the update.
        adb.discoveredPairingHost = "127.0.0.1"
        adb.discoveredPairingPort = adbd.pairingPort
        adb.discoveredConnectHost = "127.0.0.1"
        adb.discoveredConnectPort = adbd.connectPort
        app.sendBroadcast(Intent(ACTION_MDNS_UPDATE).setPackage(app.packageName))
        ShadowLooper.idleMainLooper()
        val found = shadowOf(nm).getNotification(WirelessPairingService.NOTIF_ID)
        assertEquals("ZEDI: Окно кода найдено (порт ${adbd.pairingPort})", title(found))

        // The bare code: the pairing port comes from mDNS.
        reply(found, "482 913")
        assertTrue(results().single().getBooleanExtra("ok", false))
        assertTrue(adb.isConnected())
        assertEquals(
            "Беспроводная отладка подключена (127.0.0.1:${adbd.connectPort}). Нажмите, чтобы вернуться в ZEDI и установить русификатор!",
            body(shadowOf(nm).getNotification(4202)),
        )
        // The receiver asks the service to stop watching; delivered to the running service, it ends it.
        val stop = shadowOf(app).nextStartedService
        assertEquals(ACTION_STOP, stop.action)
        ctl.withIntent(stop).startCommand(0, 2)
        assertTrue(service.isStoppedBySelf)
        assertTrue(service.isForegroundStopped)
        ctl.destroy()
        assertNull(shadowOf(nm).getNotification(WirelessPairingService.NOTIF_ID))

        // A watch started while already connected ends at the next mDNS update with the success notice.
        nm.cancelAll()
        val again = startService()
        shadowOf(app).clearBroadcastIntents()
        app.sendBroadcast(Intent(ACTION_MDNS_UPDATE).setPackage(app.packageName))
        ShadowLooper.idleMainLooper()
        assertEquals("✓ ZEDI подключён к Беспроводной отладке!", title(shadowOf(nm).getNotification(4202)))
        assertTrue(results().single().getBooleanExtra("ok", false))
        assertTrue(shadowOf(again.get()).isStoppedBySelf)
    }

    @Test
    fun replyFormsPairAndConnect_orShowTheirError() {
        fun connectedBy(n: Notification, typed: String) {
            adb.disconnectQuietly()
            reply(n, typed)
            assertTrue(typed, results().single().getBooleanExtra("ok", false))
            assertTrue(typed, adb.isConnected())
        }
        val p = adbd.pairingPort
        val c = adbd.connectPort
        // Every build refreshes the one reply PendingIntent's extras, as the service does on each update.
        fun codeEntry() = WirelessPairingService.buildWaitingNotification(app, 0)

        // "port code" with the watch running and nothing known of the main port: paired, and the
        // notification still asks for it after the service takes the receiver's update broadcast.
        val ctl = startService()
        reply(codeEntry(), "$p 482913") { shadowOf(app).broadcastIntents.any { it.action == ACTION_MDNS_UPDATE } }
        Thread.sleep(100) // Robolectric lists a broadcast just before it posts the delivery
        ShadowLooper.idleMainLooper()
        assertTrue(ZediPrefs.isAdbPaired(app))
        assertFalse(adb.isConnected())
        val portEntry = shadowOf(nm).getNotification(4201)
        assertEquals("ZEDI: Код принят! Укажите основной порт", title(portEntry))
        // Its reply field now takes the main port, bare or as "IP:port".
        connectedBy(portEntry, "$c")
        assertEquals(ACTION_STOP, shadowOf(app).nextStartedService.action)
        ctl.destroy()
        connectedBy(portEntry, "127.0.0.1:$c")
        assertTrue(body(shadowOf(nm).getNotification(4202)).contains("(127.0.0.1:$c)"))

        // The other pairing forms.
        adb.forgetDiscovery()
        connectedBy(codeEntry(), "127.0.0.1:$p 482 913")
        connectedBy(codeEntry(), "$p 482913 $c")
        connectedBy(codeEntry(), "482913 $p")

        // An unreadable reply and a refused code: the notification shows the error, the result says why.
        for ((typed, error) in listOf(
            "12345" to "Введите 6 цифр кода (напр. 123456) или «ПОРТ КОД» через пробел (напр. 39451 123456)",
            "$p 111111" to "Неверный 6-значный код (или окно настроек обновило код). Проверьте 6 цифр и попробуйте снова.",
        )) {
            reply(codeEntry(), typed)
            assertEquals(error, results().single().getStringExtra("error"))
            val shown = shadowOf(nm).getNotification(4201)
            assertEquals("ZEDI: Повторите ввод", title(shown))
            assertTrue(body(shown).startsWith("⚠ $error\n"))
        }
    }
}
