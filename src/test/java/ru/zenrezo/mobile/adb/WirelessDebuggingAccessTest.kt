package ru.zenrezo.mobile.adb

import android.app.Application
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.zenrezo.mobile.storage.PairAndConnectResult
import ru.zenrezo.mobile.storage.ZediAdbManager
import ru.zenrezo.mobile.stubs.WirelessDebuggingStandIn
import ru.zenrezo.mobile.ui.MainActivity
import ru.zenrezo.mobile.ui.await
import ru.zenrezo.mobile.ui.runAccessSetupConnect
import ru.zenrezo.mobile.util.ZediPrefs

/** The manager is an app-wide singleton: drop its connection and what mDNS found. */
internal fun ZediAdbManager.forgetDiscovery() {
    disconnectQuietly()
    discoveredPairingPort = 0
    discoveredConnectPort = 0
    discoveredPairingHost = ""
    discoveredConnectHost = ""
    lastPairedHost = ""
}

/** Job 11: Wireless Debugging pairing by port + code, connect, reconnect by port (stand-in adbd on loopback). */
@RunWith(RobolectricTestRunner::class)
class WirelessDebuggingAccessTest {
    private val ctx: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var adbd: WirelessDebuggingStandIn
    private lateinit var adb: ZediAdbManager

    @Before
    fun setUp() {
        adbd = WirelessDebuggingStandIn(pairingCode = "482913").start()
        adb = ZediAdbManager.getInstance(ctx)
        adb.forgetDiscovery()
    }

    @After
    fun tearDown() {
        adb.disconnectQuietly()
        adbd.close()
    }

    /** A loopback port nothing listens on. */
    private fun deadPort(): Int = ServerSocket(0).use { it.localPort }

    @Test
    fun pairingWithTheCodeConnectsAndRunsShellCommands() {
        // As the access dialog calls it: pairing port, code and the main port typed by the user.
        val r = adb.pairAndConnect(ctx, pairingPort = adbd.pairingPort, code = "482 913", explicitConnectPort = adbd.connectPort)
        val ep = "127.0.0.1:${adbd.connectPort}"
        assertEquals(PairAndConnectResult(true, true, ep, "Беспроводная отладка успешно подключена ($ep)!"), r)
        assertEquals(listOf(adb.keyStore.rsaPublicKey.modulus), adbd.pairedKeys().map { it.modulus })
        assertTrue(ZediPrefs.isAdbPaired(ctx))
        assertEquals(adbd.connectPort, ZediPrefs.getLastAdbConnectPort(ctx))

        assertEquals("привет zedi\nerr\n", adb.execShell(ctx, "echo 'привет zedi'; echo err >&2"))
        assertEquals(listOf("echo 'привет zedi'; echo err >&2"), adbd.shellCommands)
    }

    @Test
    fun wrongOrShortCodePairsNothing() {
        val r = adb.pairAndConnect(ctx, pairingPort = adbd.pairingPort, code = "111111", explicitConnectPort = adbd.connectPort)
        assertEquals(
            PairAndConnectResult(false, false, null, "Неверный 6-значный код (или окно настроек обновило код). Проверьте 6 цифр и попробуйте снова."),
            r,
        )
        assertTrue(adbd.pairedKeys().isEmpty())
        assertFalse(ZediPrefs.isAdbPaired(ctx))
        try {
            adb.pairAndConnect(ctx, pairingPort = adbd.pairingPort, code = "48291", explicitConnectPort = adbd.connectPort)
            fail("five digits are refused")
        } catch (e: IllegalArgumentException) {
            assertEquals("Код подключения должен состоять ровно из 6 цифр", e.message)
        }
    }

    @Test
    fun connectPortTypedAsPairingPort() {
        // Unknown main port: adbd drops a TLS hello on its ADB port, the handshake reads "connection
        // closed", which matches none of the texts the client looks for, so the user gets the generic
        // "cannot reach the code window" error rather than the wrong-port one.
        try {
            adb.pairAndConnect(ctx, pairingPort = adbd.connectPort, code = "482913", localHostCandidatesOverride = emptyList())
            fail("pairing against the main port must fail")
        } catch (e: IOException) {
            assertFalse(e is ZediWrongPortTypeException)
            assertTrue(e.message!!, e.message!!.startsWith("Не удалось достучаться до окна кода на порту ${adbd.connectPort} ("))
        }
        // The same port typed in both fields, or a pairing port equal to the main port already known
        // (from mDNS or an earlier connection), is refused before any traffic.
        for (connectField in listOf(adbd.connectPort, 0)) {
            adb.discoveredConnectPort = if (connectField == 0) adbd.connectPort else 0
            try {
                adb.pairAndConnect(ctx, pairingPort = adbd.connectPort, code = "482913", explicitConnectPort = connectField)
                fail("wrong port type")
            } catch (e: ZediWrongPortTypeException) {
                assertTrue(e.message!!.startsWith(if (connectField == 0) "Порт ${adbd.connectPort} — это основной порт" else "Порт окна кода"))
            }
        }
        assertTrue(adbd.pairedKeys().isEmpty())
    }

    @Test
    fun keyThatNeverPairedIsRefusedOnConnect() {
        // The phone forgot the key (or never saw it) while the app still thinks it is paired.
        ZediPrefs.setAdbPaired(ctx, true)
        assertFalse(adb.ensureConnected(ctx, explicitPort = adbd.connectPort, localHostCandidatesOverride = emptyList()))
        assertFalse(adb.isConnected())
        // adbd refuses the certificate after the client's TLS 1.3 handshake has finished, so the
        // client sees a read error, not the "pairing required" one: the paired flag is not cleared.
        assertTrue(ZediPrefs.isAdbPaired(ctx))
        try {
            adb.execShell(ctx, "echo never")
            fail("no shell without a paired key")
        } catch (e: IOException) {
            assertEquals("Беспроводная отладка не активна. Включите тумблер «Беспроводная отладка» в настройках Android.", e.message)
        }
        assertTrue(adbd.shellCommands.isEmpty())
    }

    @Test
    fun pairedWithoutMainPortThenReconnectByPort() {
        val r = adb.pairAndConnect(ctx, pairingPort = adbd.pairingPort, code = "482913")
        // No mDNS here and no main port given: paired, not connected, and the user is asked for the port.
        assertEquals(true to false, r.pairedOk to r.connectedOk)
        assertTrue(r.messageRu.startsWith("Код принят и устройство сопряжено!"))

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val seen = mutableListOf<Pair<String, Boolean>>()
        runBlocking { runAccessSetupConnect(adb, activity, deadPort(), { m, ok -> seen += m to ok }) }
        runBlocking { runAccessSetupConnect(adb, activity, adbd.connectPort, { m, ok -> seen += m to ok }) }
        assertEquals(
            listOf(
                "Не удалось подключиться. Проверьте, что «Беспроводная отладка» включена " +
                    "(при необходимости укажите 5 цифр основного порта с её экрана)." to false,
                "Беспроводная отладка активна!" to true,
            ),
            seen,
        )
        assertEquals("ok\n", adb.execShell(ctx, "echo ok"))
        // Port 0 reuses the main port found last; a dropped connection comes back through it.
        adb.disconnectQuietly()
        seen.clear()
        runBlocking { runAccessSetupConnect(adb, activity, 0, { m, ok -> seen += m to ok }) }
        assertEquals(listOf("Беспроводная отладка активна!" to true), seen)

        // Debugging switched off and the paired flag gone: a failed reconnect asks for pairing again.
        adb.disconnectQuietly()
        adbd.close()
        ZediPrefs.setAdbPaired(activity, false)
        seen.clear()
        runBlocking { runAccessSetupConnect(adb, activity, deadPort(), { m, ok -> seen += m to ok }) }
        assertEquals(listOf("Ключ отладки сброшен системой — выполните повторное сопряжение по 6-значному коду." to false), seen)
    }

    @Test
    fun clientClosesItsSocketsWhenAdbdDropsTheLink_andConnectsAgain() {
        adbd.authorizeKey(adb.keyStore.rsaPublicKey)
        val client = ZediAdbClient("127.0.0.1", adbd.connectPort, adb.keyStore)
        try {
            assertTrue(client.connect())
            val raw = ZediAdbClient::class.java.getDeclaredField("rawSocket").apply { isAccessible = true }.get(client) as Socket
            adbd.dropConnections()
            await("the reader to close the sockets") { raw.isClosed }
            assertFalse(client.isConnected())
            assertTrue(client.connect())
            assertEquals("back\n", client.execShell("echo back"))
        } finally {
            client.close()
        }
    }
}
