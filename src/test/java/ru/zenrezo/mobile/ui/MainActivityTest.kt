/*
 * Runs MainActivity under Robolectric against a local ZediServerStandIn, with game folders created
 * at the absolute paths ZediEndpoints names. setUp starts the server in a temporary folder and
 * points the "zedi.server" system property at it; tests later switch the property to
 * closedServerUrl() and the next request takes the offline path, with no relaunch needed. Helpers
 * build zipped packs, seed game folders, grant all-files access through AppOpsManager, and find or
 * click TextViews by their shown text. await pumps the main looper until background work reaches
 * the screen. tearDown undoes setUp and then rethrows any exception a background thread left
 * uncaught.
 */
package ru.zenrezo.mobile.ui

import android.app.Activity
import android.app.AppOpsManager
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkManager
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import ru.zenrezo.mobile.model.InstallMode
import ru.zenrezo.mobile.model.OverlayState
import ru.zenrezo.mobile.model.ZediEndpoints
import ru.zenrezo.mobile.net.closedServerUrl
import ru.zenrezo.mobile.patch.PatchEngine
import ru.zenrezo.mobile.patch.WutheringWavesPatchEngine
import ru.zenrezo.mobile.storage.LocalDirBackend
import ru.zenrezo.mobile.stubs.ZediServerStandIn
import ru.zenrezo.mobile.util.ZediPrefs

/** MainActivity as the launcher (or a link) starts it, against the ZEDI server stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit deletes this folder after each test; it holds the server's files and the packs that
     * are built directly rather than served.
     */
    @get:Rule val tmp = TemporaryFolder()

    /**
     * A getter rather than a stored value, so each use reads the application Robolectric set up
     * for the running test.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    private lateinit var srvDir: File
    private lateinit var srv: ZediServerStandIn
    /**
     * Assigned only by launch; tearDown checks isInitialized before driving it to destroy.
     */
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * The game folders sit at absolute paths outside tmp, so mk records the highest folder it
     * created, and tearDown removes it so the next test starts without those files.
     */
    private val made = mutableListOf<File>()
    /**
     * Keeps only the first uncaught throwable from any thread; later ones are dropped.
     */
    private var uncaught: Throwable? = null

    /**
     * Relative resources folder inside the Wuthering Waves directory; wwGame puts the version
     * folder 2.1.0 under it.
     */
    private val wwRes = ZediEndpoints.WW_RESOURCES_REL
    /**
     * Cached overlay state, relative to the game folder; the status test writes a serialized
     * OverlayState here.
     */
    private val stateRel = "zedi_backup/cached_overlay/zedi_overlay_state.json"
    /**
     * Persistent index whose sizes match the originals akGame writes: "orig-a" is 6 bytes and
     * "orig-idx" is 8. After a restore the file must equal this string exactly.
     */
    private val pers = """{"manifestName":"torappu.idx","abInfos":[{"name":"a.ab","hash":"ha","abSize":6,"totalSize":6},""" +
        """{"name":"torappu.idx","hash":"hi","abSize":8,"totalSize":8}]}"""
    /**
     * Hot-update index; its versionId is the same string the status test passes to OverlayState.
     */
    private val hot = """{"versionId":"24-05-01","abInfos":[{"name":"a.ab","hash":"ha","abSize":6,"totalSize":6},""" +
        """{"name":"torappu.idx","hash":"hi","md5":"0","abSize":8,"totalSize":8}]}"""

    @Before
    fun setUp() {
        // isExternalStorageManager reads the first external dir; game folders stay at the paths the code names.
        ShadowEnvironment.addExternalDir("emulated0")
        // An uncaught exception fails the test (the app's crash handler would end the JVM).
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught = uncaught ?: e }
        // The server gets a fresh folder, so no files carry over from another test.
        srvDir = tmp.newFolder("srv")
        // Advertises launcher 1.4.0 (code 130); the self-update test expects that version to be
        // offered.
        srv = ZediServerStandIn(srvDir, launcherVersion = "1.4.0", launcherVersionCode = 130).start()
        // Must be set before any launch, because launch waits on the server check.
        System.setProperty("zedi.server", srv.baseUrl)
    }

    @After
    fun tearDown() {
        // Cleared first so no later test sees a leftover URL.
        System.clearProperty("zedi.server")
        // Steps through pause, stop and destroy in lifecycle order, so the activity is fully
        // closed before the server goes away.
        if (::controller.isInitialized) controller.pause().stop().destroy()
        srv.close()
        // Deletes each top folder mk created, together with everything inside it.
        made.forEach { it.deleteRecursively() }
        // Thrown last, so the cleanup above still runs when a background thread failed.
        uncaught?.let { throw AssertionError("uncaught exception", it) }
    }

    // helpers

    private fun hex(algo: String, s: String, fmt: String = "%02x") =
        MessageDigest.getInstance(algo).digest(s.toByteArray()).joinToString("") { fmt.format(it) }

    /**
     * Writes each string as its own entry; putNextEntry closes the previous entry, and use
     * finishes the archive. Returns the same file so calls can chain.
     */
    private fun zip(f: File, entries: Map<String, String>) = f.also {
        ZipOutputStream(it.outputStream()).use { z -> entries.forEach { (n, s) -> z.putNextEntry(ZipEntry(n)); z.write(s.toByteArray()) } }
    }

    /** An Arknights text pack PatchEngine accepts: a.ab replaced, torappu.idx patched. */
    private fun akPack(f: File, version: String) = zip(f, mapOf(
        PatchEngine.META_FILE_NAME to """{"game_id":"arknights","pack_type":"text","version":"$version","idx_patch":"idx/torappu.idx",""" +
            """"bundles":[{"name":"a.ab","md5_full":"${hex("MD5", "RU-A")}","abSize":4}]}""",
        "Bundles/a.ab" to "RU-A", "idx/torappu.idx" to "RU-IDX",
    ))

    /**
     * One pak whose checksum is the SHA-1 of "RU" in uppercase hex, because fmt "%02X" prints byte
     * 0x0a as "0A" where the default gives "0a".
     */
    private fun wwPack(f: File) = zip(f, mapOf(
        PatchEngine.META_FILE_NAME to """{"game_id":"wuthering_waves","pack_type":"text","version":"1.2",""" +
            """"bundles":[{"name":"zedi_ru.pak","sha1":"${hex("SHA-1", "RU", "%02X")}"}]}""",
        "zedi_ru.pak" to "RU",
    ))

    /** mkdirs, remembering the topmost folder it made so tearDown removes it. */
    private fun mk(dir: File): File {
        // Holds the highest ancestor that did not exist yet; it stays null when dir already
        // exists, so nothing is recorded.
        var top: File? = null
        var d: File? = dir.absoluteFile
        // Walks up from dir. For a/b/c where only a exists, the loop visits c and then b and stops
        // at a, leaving top = a/b.
        while (d != null && !d.exists()) { top = d; d = d.parentFile }
        top?.let { made += it }
        return dir.apply { mkdirs() }
    }

    /**
     * Creates missing parent folders through mk, so tearDown removes them, writes the text, and
     * returns the receiver so seeding calls chain.
     */
    private fun File.put(rel: String, text: String) = apply { File(this, rel).apply { mk(parentFile!!); writeText(text) } }
    private fun File.text(rel: String) = File(this, rel).readText()

    /**
     * Seeds Arknights with original bundle and index files plus both index JSONs, and returns the
     * game folder.
     */
    private fun akGame() = mk(File(ZediEndpoints.ARKNIGHTS_FILES_ABS)).put("Bundles/a.ab", "orig-a")
        .put("Bundles/torappu.idx", "orig-idx").put(PatchEngine.PERS_REL, pers).put(PatchEngine.HOT_REL, hot)

    /**
     * One pak under version 2.1.0; the Wuthering Waves install test expects zedi_ru.pak to land in
     * that same folder.
     */
    private fun wwGame() = mk(File(ZediEndpoints.WW_FILES_ABS)).put("$wwRes/2.1.0/Paks/pakchunk0.pak", "game")

    /**
     * Marks the MANAGE_EXTERNAL_STORAGE app-op as allowed for this app's uid, as the Settings
     * switch would.
     */
    private fun grantAllFiles() = shadowOf(ctx.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, ctx.applicationInfo.uid, ctx.packageName, AppOpsManager.MODE_ALLOWED)

    /**
     * Stores consent in advance, so install starts without the consent dialog.
     */
    private fun consent() = ZediPrefs.setConsentGranted(ctx, true, false)

    /**
     * Uses a launcher intent by default, or a VIEW intent with data for a deep link.
     */
    private fun launch(data: String? = null): MainActivity {
        val intent = if (data == null) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER) else Intent(Intent.ACTION_VIEW, Uri.parse(data))
        // setup() runs create, start and resume; the controller is replaced each time, so tearDown
        // only handles the latest one.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val a = controller.get()
        // The badge text settles on "онлайн" or "офлайн" once the server check ends, so no test
        // acts before that check is finished.
        await("server check") { "онлайн" in a.serverBadgeTv.text || "офлайн" in a.serverBadgeTv.text }
        return a
    }

    /**
     * Views that are hidden are skipped, so text from collapsed sections does not count.
     */
    private fun texts(v: View) = views(v).filter { it.isShown }.map { it.text.toString() }
    private fun Activity.texts() = texts(window.decorView)
    private fun Dialog.texts() = texts(window!!.decorView)
    /**
     * Picks the first shown TextView whose text matches exactly. first() throws if there is none,
     * and the assert fails, with the text as its message, when performClick reports no handler.
     */
    private fun click(root: View, text: String) = assertTrue(text, views(root).first { it.isShown && it.text.toString() == text }.performClick())
    private fun Activity.click(text: String) = click(window.decorView, text)
    private fun Dialog.click(text: String) = click(window!!.decorView, text)
    /**
     * Robolectric's last dialog, which may already be dismissed; tests compare identity to see
     * whether a new dialog appeared.
     */
    private fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()

    /** The game list row of [title]: title, mode (or "Скоро"), subtitle. */
    private fun row(a: Activity, title: String) =
        views(a.window.decorView).first { it.text == title && (it.parent as ViewGroup).childCount == 3 }.parent as ViewGroup

    /**
     * Server-recorded pings filtered by their "event" field.
     */
    private fun pings(event: String) = srv.pings().filter { it.getString("event") == event }

    // job 2: main screen

    @Test
    fun gameList_comingSoonMarked_manifestUnlocksOne() {
        // Only Arknights: Endfield gets a pack in the server folder; after the manifest is read,
        // its row is expected to change from "Скоро" to its mode.
        zip(File(srvDir, "arknights_endfield_android_text_ru.zip"), mapOf(
            PatchEngine.META_FILE_NAME to """{"game_id":"arknights_endfield","pack_type":"text","version":"0.1"}""",
        ))
        val a = launch()
        // Index 1 of the three-child row is the mode label.
        fun mode(title: String) = (row(a, title).getChildAt(1) as TextView).text.toString()
        await("unlock") { mode("Arknights: Endfield") == "Текст + Озвучка" }
        assertEquals("Скоро", mode("Zenless Zone Zero"))
        assertEquals("Скоро", mode("Honkai: Star Rail"))
        assertEquals("Текст + Озвучка", mode("Arknights"))
        // A game that is marked "Скоро" shows its notice and does not offer the install button.
        row(a, "Honkai: Star Rail").performClick()
        assertTrue(a.texts().contains("Скоро: мобильный пакет готовится к публикации."))
        assertFalse(a.texts().contains("Установить / обновить русификатор"))
    }

    @Test
    fun selectedGame_statusAccessModeAndLinks() {
        grantAllFiles()
        val state = OverlayState("0.42", 120, linkedSetOf("text", "voice"), "24-05-01", 1L, 1L, 0, emptyMap())
        // put() creates the parent folders and an empty file; writeBytes then replaces it with the
        // serialized state.
        File(akGame().put(stateRel, ""), stateRel).writeBytes(PatchEngine.serializeOverlayState(state))
        // A 200-byte staged zip in the USB folder; the status line must name it.
        mk(File(ZediEndpoints.STAGED_USB_DIR)).put(ZediEndpoints.AK_TEXT_ZIP_NAME, "x".repeat(200))
        val a = launch()
        await("status") { a.texts().any { it.startsWith("Установлен русификатор v0.42") } }
        val status = a.texts().first { it.startsWith("Установлен русификатор") }
        assertTrue(status, "Пакеты: text + voice · голосов: 120" in status)
        assertTrue(status, "Пакеты с USB: ${ZediEndpoints.AK_TEXT_ZIP_NAME}" in status)
        await("access badge") { a.texts().contains("Доступ: Прямой доступ к файлам (Android 10–12)") }

        // The install mode is stored per game: Arknights changes to TEXT_ONLY while Wuthering
        // Waves keeps FULL.
        a.click("Только текст")
        assertEquals(InstallMode.TEXT_ONLY, ZediPrefs.getInstallMode(ctx, "arknights"))
        assertEquals(InstallMode.FULL, ZediPrefs.getInstallMode(ctx, "wuthering_waves"))

        val links = mapOf(
            "ZEDI Mobile v${ZediEndpoints.APP_VERSION}" to ZediEndpoints.WEB_HEADER_URL,
            "Новости" to ZediEndpoints.WEB_NEWS_URL,
            "Поддержать на Boosty" to ZediEndpoints.BOOSTY_URL,
            "Инструкция для Android" to ZediEndpoints.gameAndroidGuideUrl("arknights", "arknights"),
        )
        // nextStartedActivity removes the intent it returns, so each pass reads the intent its own
        // click started.
        for ((text, url) in links) {
            a.click(text)
            assertEquals(url, shadowOf(a).nextStartedActivity.dataString)
        }
    }

    // job 3: server check

    @Test
    fun serverCheck_badgeOnline_thenOffline() {
        assertEquals("● Сервер ZEDI онлайн", launch().serverBadgeTv.text.toString())
        // The online badge must come from a successful manifest request, not from a default value.
        assertTrue(srv.requests.any { it.target.endsWith("/manifest.json") && it.status == 200 })
        System.setProperty("zedi.server", closedServerUrl())
        assertEquals("● Сервер ZEDI офлайн", launch().serverBadgeTv.text.toString())
    }

    // jobs 4 to 7: install and restore

    @Test
    fun installArknights_fromDownload_consentAskedOnce() {
        grantAllFiles()
        val game = akGame()
        val pack = akPack(File(srvDir, ZediEndpoints.AK_TEXT_ZIP_NAME), "0.42")
        // The consent's auto-keep choice schedules the update guard; WorkManager's startup
        // initializer does not run under this Robolectric setup, so it is initialized here.
        runCatching { WorkManager.initialize(ctx, Configuration.Builder().build()) }
        val a = launch()
        a.click("Установить / обновить русификатор")
        // The first install asks for consent in a dialog.
        val consentDialog = latestDialog()!!
        consentDialog.click("Разрешить и установить")
        val done = "Русификатор Arknights v0.42 установлен ✓"
        await("install") { a.progressTitleTv.text == done }
        assertTrue(ZediPrefs.isConsentGranted(ctx, "arknights"))
        // Exactly one unique work entry, scheduled by the consent's auto-keep choice.
        assertEquals(1, WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("zedi_arknights_update_guard").get().size)
        assertEquals("RU-A", game.text("Bundles/a.ab"))
        assertEquals("RU-IDX", game.text("Bundles/torappu.idx"))
        // The downloaded pack is kept in zedi_downloads under the external cache, or under
        // cacheDir when the device has no external cache.
        assertArrayEquals(pack.readBytes(), File(a.externalCacheDir ?: a.cacheDir, "zedi_downloads/${pack.name}").readBytes())
        // The ping carries the state cached right after the install; FULL mode skipped the missing voice pack (404).
        val ping = pings("install_complete").single()
        assertEquals("0.42", ping.getString("mod_version"))
        assertEquals("Установлен русификатор Arknights Android v0.42 (text)", ping.getString("detail"))

        // With consent stored, no new dialog may appear; the wait ends on the second ping.
        a.click("Установить / обновить русификатор")
        await("second install") { pings("install_complete").size == 2 && a.progressTitleTv.text == done }
        assertSame(consentDialog, latestDialog())
    }

    @Test
    fun installWutheringWaves_whenSelected() {
        grantAllFiles()
        consent()
        val game = wwGame()
        wwPack(File(srvDir, ZediEndpoints.WW_TEXT_ZIP_NAME))
        val a = launch()
        row(a, "Wuthering Waves").performClick()
        a.click("Установить / обновить русификатор")
        await("install") { a.progressTitleTv.text == "Русификатор Wuthering Waves v1.2 установлен ✓" }
        assertEquals("RU", game.text("$wwRes/2.1.0/zedi_ru.pak"))
        assertEquals("wuthering_waves", pings("install_complete").single().getString("game_id"))
    }

    @Test
    fun installFromPickedZip() {
        grantAllFiles()
        consent()
        val game = akGame()
        // A version different from the served ones, so the ping shows that the picked file was the
        // one installed.
        val picked = akPack(tmp.newFile("picked.zip"), "0.77")
        val a = launch()
        a.click("Установить из файла (.zip)")
        val request = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        // Returns the chosen file as the picker result, as the system picker would.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        await("install") { a.progressTitleTv.text == "Русификатор Arknights v0.77 установлен ✓" }
        assertEquals("RU-A", game.text("Bundles/a.ab"))
        assertEquals("0.77", pings("install_complete").single().getString("mod_version"))
        // Nothing may be fetched from the server when a local zip is chosen.
        assertFalse(srv.requests.any { it.target.endsWith(".zip") })
    }

    @Test
    fun restoreOriginals_bothGames() {
        grantAllFiles()
        val ak = akGame()
        // The engines patch the folders directly, so both games start patched without going
        // through the UI.
        PatchEngine.installPackages(LocalDirBackend(ak), listOf(akPack(tmp.newFile(), "0.42")), tmp.newFolder())
        val ww = wwGame()
        WutheringWavesPatchEngine.installPackages(LocalDirBackend(ww), listOf(wwPack(tmp.newFile())), tmp.newFolder())
        val a = launch()
        a.click("Вернуть оригинальные файлы")
        await("restore ak") { a.progressTitleTv.text == "Оригинальные файлы Arknights восстановлены ✓" }
        assertEquals("orig-idx", ak.text("Bundles/torappu.idx"))
        assertEquals(pers, ak.text(PatchEngine.PERS_REL))
        // A successful restore also deletes the backup of clean originals.
        assertFalse(File(ak, "zedi_backup/clean_originals").exists())

        row(a, "Wuthering Waves").performClick()
        a.click("Вернуть оригинальные файлы")
        await("restore ww") { a.progressTitleTv.text == "Оригинальные файлы Wuthering Waves восстановлены ✓" }
        assertFalse(File(ww, "zedi_backup/cached_overlay").exists())
        // One rollback ping per game, in the order the restores ran.
        assertEquals(listOf("arknights", "wuthering_waves"), pings("rollback").map { it.getString("game_id") })
    }

    // jobs 9 and 15: access setup, errors

    @Test
    fun noBackend_opensAccessSetup_allFilesThenDirectAccess() {
        // No all-files grant here, so the app has no storage access and opens the setup dialog.
        consent()
        val a = launch()
        a.click("Установить / обновить русификатор")
        await("access dialog") { latestDialog()?.texts()?.contains("Доступ ко всем файлам") == true }
        latestDialog()!!.click("Доступ ко всем файлам")
        val settings = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.action)
        // The Settings screen is opened for this package only.
        assertEquals("package:${ctx.packageName}", settings.dataString)
        val needsSetup = "Доступ: Требуется однократная настройка доступа"
        await("badge after dialog") { a.texts().contains(needsSetup) }
        // The user allows it in Settings and comes back.
        grantAllFiles()
        akGame()
        // Brings the activity back as the system would after Settings closes; the badge is
        // expected to update on resume.
        controller.pause().stop().restart().start().resume()
        await("access badge") { a.texts().contains("Доступ: Прямой доступ к файлам (Android 10–12)") }
    }

    @Test
    fun failedDownload_showsErrorModalWithSupport() {
        grantAllFiles()
        consent()
        akGame()
        val a = launch()
        a.click("Установить / обновить русификатор")
        await("error modal") { latestDialog()?.texts()?.contains("Не удалось установить русификатор") == true }
        val modal = latestDialog()!!
        // With no pack on the server the download gets 404, and the modal must show both the
        // explanation and the HTTP code.
        assertTrue(modal.texts().any { it.startsWith("Пакет ещё не опубликован на сервере") && "HTTP 404" in it })
        // The report code must be the one the server issued for the failed install.
        assertTrue(modal.texts().contains("Код: ${srv.reportIds().single()}"))
        assertTrue(modal.texts().contains("Написать в Telegram-чат"))

        // Server down and no bundled seed: the install stops with the offline message.
        modal.click("Закрыть")
        System.setProperty("zedi.server", closedServerUrl())
        a.click("Установить / обновить русификатор")
        // Waits for a dialog that is both new and shown, since the closed modal stays the latest
        // one until then.
        await("offline modal") { latestDialog() !== modal && latestDialog()?.isShowing == true }
        val offline = latestDialog()!!.texts()
        assertTrue(offline.any { it.startsWith("Нет подключения к серверу ZEDI") })
        // Offline, the report code is made on the device and starts with "LOCAL-".
        assertTrue(offline.any { it.startsWith("Код: LOCAL-") })
    }

    // job 13: deep links

    @Test
    fun deepLinks_selectGameStoreModeAndStartInstall() {
        val a = launch("zedi://install/arknights?mode=text_only")
        assertEquals(InstallMode.TEXT_ONLY, ZediPrefs.getInstallMode(ctx, "arknights"))
        val consentDialog = latestDialog()!!
        assertTrue(consentDialog.texts().contains("Разрешение на установку руссификатора ZEDI"))
        consentDialog.dismiss()

        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://web.example/app/open/wuthering-waves?mode=voice_only")))
        assertEquals(InstallMode.VOICE_ONLY, ZediPrefs.getInstallMode(ctx, "wuthering_waves"))
        // The card now shows Wuthering Waves (its title twice: list row and card); "open" starts nothing.
        assertEquals(2, a.texts().count { it == "Wuthering Waves" })
        // An "open" link selects the game but starts no install, so no new dialog appears.
        assertSame(consentDialog, latestDialog())
    }

    // job 14: diagnostics

    @Test
    fun diagnostics_uploadedWithCode_orSavedLocallyOffline() {
        val a = launch()
        a.click("Отправить диагностику")
        await("sent modal") { latestDialog()?.texts()?.contains("Диагностика успешно отправлена") == true }
        // The modal shows the report ID the server issued.
        assertTrue(latestDialog()!!.texts().contains(srv.reportIds().single()))

        System.setProperty("zedi.server", closedServerUrl())
        a.click("Отправить диагностику")
        await("saved modal") { latestDialog()?.texts()?.contains("Диагностика сохранена на устройстве") == true }
        val code = latestDialog()!!.texts().first { it.startsWith("LOCAL-") }
        // Offline, the report is saved as diagnostics/<code>.json in filesDir.
        assertTrue(File(ctx.filesDir, "diagnostics/$code.json").isFile)
    }

    // job 17: self-update

    @Test
    fun newerLauncher_mandatoryUpdate_downloadsApk_thenSystemInstaller() {
        // A fixed seed gives the same 300,000 bytes on every run.
        val apk = Random(7).nextBytes(300_000)
        File(srvDir, "ZEDI_Mobile.apk").writeBytes(apk)
        val a = launch()
        await("apk ready") { a.progressTitleTv.text == "Обновление v1.4.0 загружено ✓" }
        val modal = a.activeMandatoryUpdateDialog!!.dialog
        assertTrue(modal.isShowing)
        // The bar ends at 100 once the whole file has arrived.
        assertEquals(100, a.progressBar.progress)
        assertTrue(srv.requests.any { it.target == "/ZEDI_Mobile.apk" && it.status == 200 })
        assertArrayEquals(apk, File(a.externalCacheDir ?: a.cacheDir, "ZEDI_Mobile.apk").readBytes())

        modal.click("Установить обновление")
        val installer = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The installer gets a FileProvider URI that carries a read grant, and reading it through
        // the resolver must return the bytes that were downloaded.
        assertEquals("ru.zenrezo.mobile.fileprovider", installer.data!!.authority)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(apk, a.contentResolver.openInputStream(installer.data!!)!!.use { it.readBytes() })
    }
}
