package ru.zenrezo.mobile.net

import java.io.File
import java.io.IOException
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.zenrezo.mobile.model.InstallMode
import ru.zenrezo.mobile.storage.StagedUsbPackage
import ru.zenrezo.mobile.stubs.ZediServerStandIn

@RunWith(RobolectricTestRunner::class)
class OfflineSeedManagerTest {

    @get:Rule val tmp = TemporaryFolder()

    private var server: ZediServerStandIn? = null
    /**
     * JUnit builds a new test instance per test, so these lazy folders resolve under that test's
     * TemporaryFolder root and are only created when a test touches them; stageDir is just a path,
     * and nothing here creates it.
     */
    private val dlDir by lazy { tmp.newFolder("dl") }
    private val stageDir by lazy { File(tmp.root, "stage") }
    private val seedDir by lazy { tmp.newFolder("seed") }

    private fun startServer(): ZediServerStandIn {
        val s = ZediServerStandIn(tmp.newFolder("server")).start()
        server = s
        System.setProperty("zedi.server", s.baseUrl)
        return s
    }

    @After
    fun tearDown() {
        server?.stop()
        System.clearProperty("zedi.server")
    }

    /**
     * Every call passes the same download, stage and seed folders; only the mode, the USB map and
     * the game id vary.
     */
    private fun resolve(mode: InstallMode, usb: Map<String, StagedUsbPackage> = emptyMap(), gameId: String = "arknights") =
        OfflineSeedManager.resolveGamePackages(gameId, mode, dlDir, stageDir, DirectoryOfflineSeedSource(seedDir), usb)

    /**
     * Rendering each package as "packType:sourceKind" lets one list assertion check both the order
     * and the source of every package.
     */
    private fun ArknightsResolvedBatch.kinds() = packages.map { "${it.packType}:${it.sourceKind}" }

    /**
     * The map is keyed by file name, and the size is taken from the file on disk.
     */
    private fun usb(file: File) = mapOf(file.name to StagedUsbPackage(file.name, file.length(), null, file))

    @Test
    fun onlineMatchingSeedIsUsedAndStaleSeedGivesWayToStagedUsb() {
        val s = startServer()
        val text = writePack(File(s.root, "arknights_android_text_ru.zip"), "arknights", "text", "0.51")
        // The server holds text and voice at 0.51; the seed gets an exact copy of the text zip and
        // an older voice at 0.50 with other bytes (seed 9); the USB folder gets the exact server
        // voice zip.
        val voice = writePack(File(s.root, "arknights_android_voice_ru.zip"), "arknights", "voice", "0.51")
        text.copyTo(File(seedDir, text.name))
        writePack(File(seedDir, voice.name), "arknights", "voice", "0.50", seed = 9)
        val usbVoice = voice.copyTo(File(tmp.newFolder("usb"), voice.name))

        // The seed text matches the online manifest and is used, while the stale seed voice gives
        // way to the USB file.
        val batch = resolve(InstallMode.FULL, usb(usbVoice))

        assertTrue(batch.isOnline)
        assertEquals(listOf("text:BUNDLED_OFFLINE_SEED_VERIFIED_ONLINE", "voice:STAGED_USB_PACKAGE"), batch.kinds())
        // Only the seed copy, staged under stageDir, is marked for deletion after install; the
        // user's USB file is not.
        assertEquals(listOf(true, false), batch.packages.map { it.deleteAfterInstall })
        assertEquals(File(stageDir, text.name), batch.packages[0].file)
        assertEquals(usbVoice, batch.packages[1].file)
        // Nothing but the manifest came from the server.
        assertEquals(listOf("/manifest.json"), s.requests.map { it.target })
    }

    @Test
    fun onlineOutdatedUsbPackageIsIgnoredAndThePackDownloaded() {
        val s = startServer()
        val text = writePack(File(s.root, "wuthering_waves_android_text_ru.zip"), "wuthering_waves", "text", "2.3")
        // The USB zip says 2.2 while the server has 2.3, so it is passed over and the text pack is
        // downloaded instead.
        val oldUsb = writePack(File(tmp.newFolder("usb"), text.name), "wuthering_waves", "text", "2.2", seed = 5)

        val batch = resolve(InstallMode.TEXT_ONLY, usb(oldUsb), "wuthering_waves")

        assertEquals(listOf("text:SERVER_DOWNLOAD"), batch.kinds())
        assertArrayEquals(text.readBytes(), batch.packages[0].file.readBytes())
        assertEquals(ZediNetworkClient.computeSha256Hex(text), batch.packages[0].sha256)
        assertTrue("a direct USB file outside dlDir stays", oldUsb.isFile)
        assertEquals(setOf("text"), batch.retainPackTypes)
    }

    @Test
    fun voice404IsSkippedInFullModeButFailsVoiceOnly() {
        val s = startServer()
        // Only the text zip exists on the server, so the voice request is answered with 404.
        writePack(File(s.root, "arknights_android_text_ru.zip"), "arknights", "text", "0.51")

        val batch = resolve(InstallMode.FULL)
        assertEquals(listOf("text:SERVER_DOWNLOAD"), batch.kinds())
        assertEquals(setOf("text"), batch.retainPackTypes)
        assertTrue(s.requests.any { it.target == "/arknights_android_voice_ru.zip" && it.status == 404 })

        // In VOICE_ONLY mode the voice pack is the whole job, so the same 404 surfaces as an
        // IOException.
        val e = assertThrows(IOException::class.java) { resolve(InstallMode.VOICE_ONLY) }
        assertTrue(e.message!!.contains("404"))
    }

    @Test
    fun offlineUsesSeedStagedUsbThenCachedDownload() {
        System.setProperty("zedi.server", closedServerUrl())
        writePack(File(seedDir, "arknights_android_text_ru.zip"), "arknights", "text", "0.50")
        val voice = writePack(File(tmp.newFolder("usb"), "arknights_android_voice_ru.zip"), "arknights", "voice", "0.50")

        val batch = resolve(InstallMode.FULL, usb(voice))
        assertFalse(batch.isOnline)
        assertEquals(listOf("text:BUNDLED_OFFLINE_SEED_OFFLINE_FALLBACK", "voice:STAGED_USB_PACKAGE"), batch.kinds())

        // Without seed or USB, a valid zip left from an earlier download is taken; a broken one is not.
        File(seedDir, "arknights_android_text_ru.zip").delete()
        // The 0.49 zip in dlDir is a valid pack and is taken even offline, still reported as
        // SERVER_DOWNLOAD; the voice file is 4096 zero bytes, not a zip, so it is refused.
        writePack(File(dlDir, "arknights_android_text_ru.zip"), "arknights", "text", "0.49")
        File(dlDir, "arknights_android_voice_ru.zip").writeBytes(ByteArray(4096))
        assertEquals(listOf("text:SERVER_DOWNLOAD"), resolve(InstallMode.TEXT_ONLY).kinds())
        val e = assertThrows(IOException::class.java) { resolve(InstallMode.VOICE_ONLY) }
        assertTrue(e.message!!.startsWith("Нет подключения к серверу ZEDI"))
    }
}
