package ru.zenrezo.mobile.net

import android.app.Application
import java.io.File
import java.io.IOException
import org.json.JSONArray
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowEnvironment
import ru.zenrezo.mobile.model.ZediEndpoints
import ru.zenrezo.mobile.stubs.ZediServerStandIn

@RunWith(RobolectricTestRunner::class)
class ZediNetworkClientTest {

    @get:Rule val tmp = TemporaryFolder()

    private var server: ZediServerStandIn? = null
    private val ctx: Application get() = RuntimeEnvironment.getApplication()

    private fun startServer(): ZediServerStandIn {
        val s = ZediServerStandIn(tmp.newFolder("server")).start()
        server = s
        System.setProperty("zedi.server", s.baseUrl)
        return s
    }

    private fun serverDown() = System.setProperty("zedi.server", closedServerUrl())

    @After
    fun tearDown() {
        server?.stop()
        System.clearProperty("zedi.server")
    }

    @Test
    fun manifestJsonIsReadWithFallbacks() {
        // The JSON mixes a blank package URL, a package with its own version, a game with only a
        // voice package, and a full launcher block, so each fallback is exercised once.
        val m = ZediNetworkClient.parseManifestJson(
            """{"games":{
                "arknights":{"version":"0.50","summary":"s","android_text_pkg":{"url":"","sha256":"ab","size":10}},
                "wuthering_waves":{"version":"2.0","android_text_pkg":{"version":"2.1"}},
                "zenless_zone_zero":{"android_voice_pkg":{"url":"https://x.example/z.zip"}}},
              "android_launcher":{"version":"1.4.0","version_code":130,"url":"https://x.example/a.apk","sha256":"cc","size":5}}""",
        )
        assertEquals("0.50", m.arknightsVersion)
        // A blank package URL falls back to the default one; a missing version to the game's.
        assertEquals(RemotePkg("0.50", "https://files.example/arknights_android_text_ru.zip", "ab", 10), m.androidTextPkg?.short())
        // This game lists no voice package, yet a voice spec is still returned, with the game's
        // version, the default file URL, an empty hash and size 0.
        assertEquals(RemotePkg("0.50", "https://files.example/arknights_android_voice_ru.zip", "", 0), m.androidVoicePkg?.short())
        // Wuthering Waves takes its version from the text package when it has one.
        assertEquals("2.1", m.wutheringWavesVersion)
        // Every key under games is unlocked, including the game that lists only a voice package.
        assertEquals(setOf("arknights", "wuthering_waves", "zenless_zone_zero"), m.unlockedMobileGames)
        assertEquals(listOf("1.4.0", "130", "https://x.example/a.apk", "cc", "5"),
            listOf(m.launcherVersion, "${m.launcherVersionCode}", m.launcherUrl, m.launcherSha256, "${m.launcherSizeBytes}"))

        // A manifest with only a "mod" block yields the game version from it, while the other
        // game's version, the launcher version and the launcher URL fall back to built-in
        // defaults.
        val legacy = ZediNetworkClient.parseManifestJson("""{"mod":{"version":"0.45"}}""")
        assertEquals("0.45", legacy.arknightsVersion)
        assertEquals("1.1", legacy.wutheringWavesVersion)
        assertEquals(ZediEndpoints.APP_VERSION, legacy.launcherVersion)
        assertEquals("https://files.example/Mobile.apk", legacy.launcherUrl)
    }

    /**
     * Only these four fields are compared, so the test does not depend on the other fields of
     * RemotePkgSpec.
     */
    private data class RemotePkg(val version: String, val url: String, val sha256: String, val size: Long)
    private fun ru.zenrezo.mobile.model.RemotePkgSpec.short() = RemotePkg(version, url, sha256, sizeBytes)

    @Test
    fun serverCheckOnlineReadsTheManifestTheServerBuilds() {
        val s = startServer()
        val text = writePack(File(s.root, "arknights_android_text_ru.zip"), "arknights", "text", "0.51")
        /**
         * The assertions below expect the fetched manifest to reflect the zips in the server root:
         * version, hash and size of the text zip, and voicesCount from the voice meta.
         */
        writePack(File(s.root, "wuthering_waves_android_voice_ru.zip"), "wuthering_waves", "voice", "2.3")

        val m = ZediNetworkClient.fetchManifest()

        val pkg = m.androidTextPkg!!
        assertEquals("0.51", m.arknightsVersion)
        assertEquals(ZediNetworkClient.computeSha256Hex(text), pkg.sha256)
        assertEquals(text.length(), pkg.sizeBytes)
        assertEquals("2.3", m.wutheringWavesVersion)
        /**
         * writePack stores a voices_count of 12 for voice packs, which is how this number reaches
         * the manifest.
         */
        assertEquals(12, m.wwAndroidVoicePkg!!.voicesCount)
        // The first default URL answered, so no other was asked.
        assertEquals(listOf("/manifest.json"), s.requests.map { it.target })
    }

    @Test
    fun serverCheckTakesTheFirstUrlThatAnswersAndFailsWhenNoneDoes() {
        val s = startServer()
        // The first URL returns 404 and the second returns 200, so the manifest comes from the
        // second; the request log shows that order.
        val m = ZediNetworkClient.fetchManifest(
            listOf("https://files.example/manifest.bin?v=2", "https://mirror.example/app/manifest.json?v=2"),
        )
        assertEquals("0.42", m.arknightsVersion)
        assertEquals(listOf("/manifest.bin?v=2" to 404, "/app/manifest.json?v=2" to 200), s.requests.map { it.target to it.status })

        serverDown()
        // With no reachable URL, fetchManifest throws instead of returning a default manifest.
        assertThrows(IOException::class.java) { ZediNetworkClient.fetchManifest() }
    }

    @Test
    fun downloadResumesFromPartFile() {
        val s = startServer()
        // With 300_000 payload bytes the archive is far larger than the 100_000-byte part file
        // written below, so part of it is still left to fetch.
        val remote = writePack(File(s.root, "arknights_android_voice_ru.zip"), "arknights", "voice", "0.51", 300_000)
        val bytes = remote.readBytes()
        val dest = File(tmp.newFolder("dl"), "voice.zip")
        // The part file holds exactly the first 100_000 bytes of the remote zip, so the client
        // must request "bytes=100000-", and the server answers 206.
        File(dest.parentFile, "voice.zip.part").writeBytes(bytes.copyOf(100_000))
        var last: DownloadProgress? = null

        val out = ZediNetworkClient.downloadWithResume(
            "https://cdn.example/arknights_android_voice_ru.zip", dest, ZediNetworkClient.computeSha256Hex(remote),
        ) { last = it }

        assertArrayEquals(bytes, out.readBytes())
        assertEquals(listOf("bytes=100000-" to 206), s.requests.map { it.range to it.status })
        // totalBytes reports the full archive size, not just the 200_000-odd bytes that were still
        // missing.
        assertEquals(bytes.size.toLong(), last!!.totalBytes)
        // After success only the final file remains in the folder; the part file is gone.
        assertEquals(listOf("voice.zip"), dest.parentFile!!.list()!!.toList())
    }

    @Test
    fun partFileLeftForAnotherHashIsDiscarded() {
        val s = startServer()
        val remote = writePack(File(s.root, "p.zip"), "arknights", "text", "0.51")
        val dest = File(tmp.newFolder("dl"), "p.zip")
        // The sidecar names a hash other than the expected one, so the 500-byte part is not
        // trusted and the file is fetched whole with no Range header, answered 200.
        File(dest.parentFile, "p.zip.part").writeBytes(ByteArray(500))
        File(dest.parentFile, "p.zip.part.sha").writeText("0".repeat(64))

        ZediNetworkClient.downloadWithResume("https://cdn.example/p.zip", dest, ZediNetworkClient.computeSha256Hex(remote)) {}

        assertArrayEquals(remote.readBytes(), dest.readBytes())
        assertEquals(listOf(null to 200), s.requests.map { it.range to it.status })
    }

    @Test
    fun downloadFailsOnHashMismatchAndOnMissingPackage() {
        val s = startServer()
        writePack(File(s.root, "p.zip"), "arknights", "text", "0.51")
        val dir = tmp.newFolder("dl")
        val dest = File(dir, "p.zip")

        val e = assertThrows(IOException::class.java) {
            // The 64-character hex string is not the archive's hash, so the download fails and
            // leaves neither the final file nor a part file behind.
            ZediNetworkClient.downloadWithResume("https://cdn.example/p.zip", dest, "ab".repeat(32)) {}
        }
        assertEquals("Контрольная сумма SHA-256 загруженного архива не совпала", e.message)
        assertEquals(emptyList<String>(), dir.list()!!.toList())

        // A 404 is not retried.
        val missing = assertThrows(IOException::class.java) {
            // No hash is passed here; the 404 fails at once, and the single logged request shows
            // there was no retry.
            ZediNetworkClient.downloadWithResume("https://cdn.example/none.zip", File(dir, "none.zip")) {}
        }
        assertTrue(missing.message!!.contains("HTTP 404"))
        assertEquals(1, s.requests.count { it.target == "/none.zip" })
    }

    @Test
    fun telemetryQueuedOfflineIsSentWithTheNextPing() {
        // The queue file is deleted first so that leftovers from another test cannot change the
        // count.
        val queue = File(ctx.filesDir, "pending_telemetry.json").apply { delete() }
        serverDown()
        ZediNetworkClient.sendTelemetryPing(ctx, "install_complete", "wuthering_waves", detail = "v2.3")
        // Only game_start and install_complete are kept for later.
        ZediNetworkClient.sendTelemetryPing(ctx, "launcher_close")
        // With the server down, install_complete is written to the queue while launcher_close is
        // dropped, leaving one entry.
        val queued = JSONArray(queue.readText())
        assertEquals(1, queued.length())
        assertEquals("install_complete", queued.getJSONObject(0).getString("event"))

        val s = startServer()
        // The next ping with the server up first sends the queued event and then its own, and the
        // queue file is removed afterwards.
        ZediNetworkClient.sendTelemetryPing(ctx, "rollback", "arknights")

        assertEquals(listOf("install_complete/wuthering_waves/v2.3", "rollback/arknights/"),
            s.pings().map { "${it.getString("event")}/${it.getString("game_id")}/${it.optString("detail")}" })
        assertFalse(queue.exists())
    }

    @Test
    fun diagnosticsUploadedOrSavedLocallyWhenServerIsDown() {
        // Environment.isExternalStorageManager() reads the first external dir, which Robolectric
        // has only when one is added.
        ShadowEnvironment.addExternalDir("sdcard")
        val s = startServer()
        // An online upload posts to /app/api/logs, and the returned diagCode equals the report id
        // the server issued.
        val online = ZediNetworkClient.uploadDiagnostics(ctx, "Статус: ошибка установки")
        assertTrue(online.uploadedOnline)
        assertEquals(s.reportIds().single(), online.diagCode)
        assertEquals("Статус: ошибка установки", s.logs().single().getString("status"))
        assertEquals(listOf("/app/api/logs"), s.requests.map { it.target })

        serverDown()
        val offline = ZediNetworkClient.uploadDiagnostics(ctx, "Нет сети")
        assertFalse(offline.uploadedOnline)
        // Offline, a code prefixed "LOCAL-" is made up, and the report is written to
        // filesDir/diagnostics under that code.
        assertTrue(offline.diagCode.startsWith("LOCAL-"))
        val saved = File(ctx.filesDir, "diagnostics/${offline.diagCode}.json")
        assertTrue(saved.readText().contains("Нет сети"))
    }
}
