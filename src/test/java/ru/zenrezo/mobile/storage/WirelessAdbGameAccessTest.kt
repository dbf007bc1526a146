/*
 * Runs Robolectric tests of game-file access over a Wireless Debugging connection. A
 * WirelessDebuggingStandIn adbd answers pairing and shell commands. Each test first calls connect,
 * which closes the all-files route and pairs through ZediAdbManager, so
 * GameDataAccessor.resolveBackend picks WirelessAdbBackend. makeGame writes the game folder at a
 * fixed /storage/emulated/0 path, and PatchEngine install, restore and fast verify run through the
 * backend while the test checks the real files. The last test has adbd expose a separate folder as
 * shared storage, so staged USB packages are reachable only through the shell.
 */
package ru.zenrezo.mobile.storage

import android.app.AppOpsManager
import android.app.Application
import java.io.File
import java.io.IOException
import java.net.ServerSocket
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import ru.zenrezo.mobile.adb.forgetDiscovery
import ru.zenrezo.mobile.model.AccessMode
import ru.zenrezo.mobile.patch.PatchEngine
import ru.zenrezo.mobile.patch.VerifyOutcome
import ru.zenrezo.mobile.stubs.WirelessDebuggingStandIn
import ru.zenrezo.mobile.ui.MainActivity
import ru.zenrezo.mobile.ui.zipsToInstall

/** Jobs 4, 7 and 8 over the Wireless Debugging route, and staged USB packages seen only through ADB. */
@RunWith(RobolectricTestRunner::class)
class WirelessAdbGameAccessTest {
    @get:Rule val tmp = TemporaryFolder()
    private val ctx: Application get() = RuntimeEnvironment.getApplication()
    /**
     * An absolute path on the host filesystem that the code under test also uses; the tests write
     * to it directly, so tearDown must delete it or the next test inherits its files.
     */
    private val appData = File("/storage/emulated/0/Android/data/com.YoStarEN.Arknights")
    private val game = File(appData, "files")
    /**
     * Stays null until connect runs; tearDown closes it only when set, so a test that fails before
     * connecting still tears down.
     */
    private var adbd: WirelessDebuggingStandIn? = null

    @After
    fun tearDown() {
        // The order matters: drop the app's connection, then stop the adbd it talks to, then
        // remove the game files and the server override.
        ZediAdbManager.getInstance(ctx).disconnectQuietly()
        adbd?.close()
        appData.deleteRecursively()
        // Only the staged-USB test sets zedi.server, and clearing an unset property does nothing,
        // so every test can share this teardown.
        System.clearProperty("zedi.server")
    }

    /** Pairs and connects the app with a fresh stand-in, as the access dialog does. */
    private fun connect(deviceStorage: File? = null): ZediAdbManager {
        // No all-files access: the direct route is closed, as on a phone without that permission.
        // (Environment.isExternalStorageManager() needs a first external dir under Robolectric.)
        ShadowEnvironment.addExternalDir("sdcard")
        shadowOf(ctx.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, ctx.applicationInfo.uid, ctx.packageName, AppOpsManager.MODE_IGNORED)
        // The pairing code given to adbd must equal the code passed to pairAndConnect below. When
        // deviceStorage is set, it is the folder the shell sees as /storage/emulated/0.
        val d = WirelessDebuggingStandIn("135790", deviceStorage = deviceStorage).start().also { adbd = it }
        val adb = ZediAdbManager.getInstance(ctx)
        // Runs before every pairing, so each test starts from the same discovery state against its
        // own fresh adbd.
        adb.forgetDiscovery()
        // Both the pairing port and the connect port come from adbd, so no port lookup is needed;
        // the test stops here unless connectedOk is true.
        assertTrue(adb.pairAndConnect(ctx, pairingPort = d.pairingPort, code = "135790", explicitConnectPort = d.connectPort).connectedOk)
        return adb
    }

    /**
     * Gives two lowercase hex digits per byte, for example 0x0a becomes "0a"; used for md5_full so
     * the recorded hash matches the content written for that bundle.
     */
    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
    private fun File.put(rel: String, text: String) = File(this, rel).apply { parentFile!!.mkdirs(); writeText(text) }
    private fun File.text(rel: String) = File(this, rel).readText()
    /**
     * The parent folder is created first because staged paths nest under Download/ZEDI_Packages;
     * each map entry becomes one zip entry, written in map order.
     */
    private fun zip(file: File, entries: Map<String, String>): File = file.apply {
        parentFile!!.mkdirs()
        ZipOutputStream(outputStream()).use { z -> entries.forEach { (n, s) -> z.putNextEntry(ZipEntry(n)); z.write(s.toByteArray()) } }
    }

    /**
     * Lists two bundles, with torappu.idx also named as the manifest; the fast-verify test
     * replaces its hash "hi" with "hi2" to act as a game update.
     */
    private val persJson = """{"manifestName":"torappu.idx","abInfos":[{"name":"a.ab","hash":"ha","abSize":6},{"name":"torappu.idx","hash":"hi","abSize":8}]}"""
    /**
     * Only versionId varies, and verify reports it back as the game version.
     */
    private fun hotJson(v: String) = """{"versionId":"$v","abInfos":[{"name":"a.ab","hash":"ha","abSize":6},{"name":"torappu.idx","hash":"hi","abSize":8}]}"""

    private fun makeGame() {
        game.put("Bundles/a.ab", "orig-a")
        game.put("Bundles/torappu.idx", "orig-idx")
        game.put(PatchEngine.PERS_REL, persJson)
        game.put(PatchEngine.HOT_REL, hotJson("24-05-01"))
    }

    /**
     * Uses the default arguments, so the ADB route is allowed. Since connect closed the direct
     * route, the resolved backend must be WirelessAdbBackend with mode WIRELESS_ADB.
     */
    private fun backend(): GameFileBackend {
        val b = GameDataAccessor.resolveBackend(ctx)!!
        assertTrue(b is WirelessAdbBackend)
        assertEquals(AccessMode.WIRELESS_ADB, b.mode)
        return b
    }

    @Test
    fun arknightsInstallThroughAdb_restoreScriptIsCutShort() {
        val adb = connect()
        makeGame()
        // The text pack replaces a.ab (its md5_full and abSize 4 match "RU-A"), adds ru/new.ab
        // with no record fields, and patches the manifest from idx/torappu.idx.
        val textPack = zip(
            tmp.newFile("text.zip"),
            mapOf(
                PatchEngine.META_FILE_NAME to """{"pack_type":"text","version":"0.42","idx_patch":"idx/torappu.idx","bundles":[""" +
                    """{"name":"a.ab","md5_full":"${md5("RU-A")}","abSize":4},{"name":"ru/new.ab"}]}""",
                "Bundles/a.ab" to "RU-A", "Bundles/ru/new.ab" to "RU-NEW", "idx/torappu.idx" to "RU-IDX",
            ),
        )
        val backend = backend()
        // Install writes through the shell. Originals go to clean_originals, patched copies go to
        // cached_overlay, and ru/new.ab is appended to the pers list as its third record (index 2,
        // after a.ab and torappu.idx).
        val state = PatchEngine.installPackages(backend, listOf(textPack), tmp.newFolder())

        assertEquals("RU-A", game.text("Bundles/a.ab"))
        assertEquals("RU-NEW", game.text("Bundles/ru/new.ab"))
        assertEquals("RU-IDX", game.text("Bundles/torappu.idx"))
        assertEquals("orig-a", game.text("zedi_backup/clean_originals/Bundles/a.ab"))
        assertEquals(persJson, game.text("zedi_backup/clean_originals/persistent_res_list.json"))
        assertEquals("RU-A", game.text("zedi_backup/cached_overlay/Bundles/a.ab"))
        // The state keeps the size of the patched pers list, so a later verify can compare it with
        // the live file.
        assertEquals(File(game, PatchEngine.PERS_REL).length(), state.persSizeAfterPatch)
        assertEquals("ru/new.ab", JSONObject(game.text(PatchEngine.PERS_REL)).getJSONArray("abInfos").getJSONObject(2).getString("name"))
        // The stage folders used by the script are gone; only the shared io/ folder stays.
        assertEquals(listOf("io"), adb.getSharedExternalStageRoot(ctx).list()!!.toList())

        // The batched restore script has its shell words hidden (NOTES §4): here its first command is
        // two quoted paths glued together, sh stops there (set -e), the OK marker never prints, and
        // nothing in the game folder changes.
        try {
            PatchEngine.restoreOriginalFiles(backend)
            fail("the cut-short restore script must not report success")
        } catch (e: IOException) {
            assertTrue(e.message!!, e.message!!.startsWith("Пакетная операция через Беспроводную отладку не завершилась: "))
            // sh's complaint names the first command: two quoted paths glued into one word.
            assertTrue(e.message!!, e.message!!.contains("clean_originals/persistent_res_list.json/storage/emulated/0/"))
        }
        // Both patched files and the clean backup are unchanged, because sh stopped at the first
        // command.
        assertEquals("RU-A", game.text("Bundles/a.ab"))
        assertEquals("RU-IDX", game.text("Bundles/torappu.idx"))
        assertTrue(File(game, "zedi_backup/clean_originals/persistent_res_list.json").isFile)
    }

    @Test
    fun fastVerifyThroughAdb_probesInOneCallAndReappliesAfterGameUpdate() {
        val adb = connect()
        makeGame()
        val backend = backend()
        // No overlay state yet: the probe reports nothing installed.
        assertEquals(VerifyOutcome(false, true, 0, 0, "", 0), PatchEngine.fastVerifyAndReapplyIfNeeded(backend, true).copy(elapsedMs = 0))

        // A pack patching only the manifest leaves a state that reads back (bundle records would not).
        val idxOnly = zip(tmp.newFile("idx.zip"), mapOf(PatchEngine.META_FILE_NAME to """{"version":"0.42","idx_patch":"idx/torappu.idx"}""", "idx/torappu.idx" to "RU-IDX"))
        // The idx-only pack records no bundles, so the state it writes reads back and the next
        // verify can compare it with the live files.
        PatchEngine.installPackages(backend, listOf(idxOnly), tmp.newFolder())
        // Counts the shell commands sent before the probe, to show that the verify sends exactly
        // one.
        val before = adbd!!.shellCommands.size
        assertEquals(VerifyOutcome(true, true, 0, 0, "24-05-01", 0), PatchEngine.fastVerifyAndReapplyIfNeeded(backend, true).copy(elapsedMs = 0))
        assertEquals(1, adbd!!.shellCommands.size - before)

        // The game updates its indexes.
        val newPers = persJson.replace("\"hi\"", "\"hi2\"")
        // The new manifest hash and versionId make the live indexes differ from the recorded
        // state. Verify therefore reports its second boolean false and merges the overlay again.
        game.put(PatchEngine.PERS_REL, newPers)
        game.put(PatchEngine.HOT_REL, hotJson("24-06-01"))
        assertEquals(VerifyOutcome(true, false, 0, 0, "24-06-01", 0), PatchEngine.fastVerifyAndReapplyIfNeeded(backend, true).copy(elapsedMs = 0))
        // The second merge refreshes the clean backup from the updated list and records the new
        // versionId in backup_origin.json.
        assertEquals(newPers, game.text("zedi_backup/clean_originals/persistent_res_list.json"))
        assertEquals("24-06-01", JSONObject(game.text("zedi_backup/clean_originals/backup_origin.json")).getString("versionId"))
        // The re-merged state matches the live files again.
        assertEquals(VerifyOutcome(true, true, 0, 0, "24-06-01", 0), PatchEngine.fastVerifyAndReapplyIfNeeded(backend, true).copy(elapsedMs = 0))
        // As after install, only the shared io folder is left in the stage root.
        assertEquals(listOf("io"), adb.getSharedExternalStageRoot(ctx).list()!!.toList())
    }

    @Test
    fun stagedUsbPackagesOnlyTheShellCanSeeArePulledThroughAdb() {
        // The phone's shared storage: the shell sees it as /storage/emulated/0, the app's own file
        // API does not (as under scoped storage).
        val phone = tmp.newFolder("phone")
        // Files under phone do not exist at /storage/emulated/0 on the host, so
        // findStagedUsbPackages can see them only through the adbd shell.
        val staged = File(phone, "Download/ZEDI_Packages")
        val text = zip(File(staged, "arknights_android_text_ru.zip"), mapOf(PatchEngine.META_FILE_NAME to """{"pack_type":"text","version":"0.42","bundles":[]}""", "pad.txt" to "x".repeat(300)))
        zip(File(staged, "arknights_android_voice_ru.zip"), mapOf(PatchEngine.META_FILE_NAME to """{"pack_type":"voice","version":"0.42","bundles":[]}""", "pad.txt" to "y".repeat(300)))
        // tiny.zip, 9 bytes of plain text, must be left out of the result; the two padded packs
        // are kept.
        File(staged, "tiny.zip").writeText("too small")
        assertFalse(File("/storage/emulated/0/Download/ZEDI_Packages").exists())
        connect(deviceStorage = phone)

        // Keys are file names. Each value holds the name, the size, the path as the shell sees it,
        // and null in its last field for these packs.
        val found = GameDataAccessor.findStagedUsbPackages(ctx)
        assertEquals(
            StagedUsbPackage("arknights_android_text_ru.zip", text.length(), "/storage/emulated/0/Download/ZEDI_Packages/arknights_android_text_ru.zip", null),
            found["arknights_android_text_ru.zip"],
        )
        assertEquals(setOf("arknights_android_text_ru.zip", "arknights_android_voice_ru.zip"), found.keys)

        // The install's package step, server down: both packs come from the staged copies.
        System.setProperty("zedi.server", "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        // zipsToInstall takes an activity, so a real MainActivity is built and set up first.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dl = tmp.newFolder("dl")
        // zipsToInstall runs to completion under runBlocking. The three Ref holders are passed in
        // fresh and are not read afterwards.
        val zips = runBlocking {
            zipsToInstall(null, activity, "arknights", dl, tmp.newFolder("seed"), Ref.ObjectRef<Set<String>>(), Ref.ObjectRef<String>(), Ref.ObjectRef<String>())
        }
        // Each staged pack is copied into dl with a usb_ prefix, text first, and the copied bytes
        // equal the staged zip.
        assertEquals(listOf(File(dl, "usb_arknights_android_text_ru.zip"), File(dl, "usb_arknights_android_voice_ru.zip")), zips)
        assertTrue(zips[0].readBytes().contentEquals(text.readBytes()))
    }
}
