package ru.zenrezo.mobile.service

import android.Manifest
import androidx.startup.InitializationProvider
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowEnvironment
import ru.zenrezo.mobile.ZediApplication
import ru.zenrezo.mobile.model.ZediEndpoints
import ru.zenrezo.mobile.patch.PatchEngine
import ru.zenrezo.mobile.patch.WutheringWavesPatchEngine
import ru.zenrezo.mobile.storage.GameDataAccessor
import ru.zenrezo.mobile.storage.LocalDirBackend
import ru.zenrezo.mobile.util.ZediPrefs

@RunWith(RobolectricTestRunner::class)
class UpdateGuardWorkerTest {
    @get:Rule val tmp = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication() as ZediApplication
    private val ak = File(GameDataAccessor.targetFilesAbsForGame("arknights"))
    private val ww = File(GameDataAccessor.targetFilesAbsForGame("wuthering_waves"))
    private val stateRel = "zedi_backup/cached_overlay/zedi_overlay_state.json"

    @Before
    fun setUp() {
        assertTrue("game folders must not exist before the test", !ak.parentFile!!.exists() && !ww.parentFile!!.exists())
        // All-files access granted, so the guard reaches the game folders directly.
        ShadowEnvironment.addExternalDir("sdcard")
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        // The system starts the manifest's providers at process start; Robolectric does not, so the
        // test starts WorkManager's startup provider as declared (once: WorkManager is one per process).
        if (!WorkManager.isInitialized()) Robolectric.buildContentProvider(InitializationProvider::class.java).create()
    }

    @After
    fun tearDown() {
        ak.parentFile!!.deleteRecursively()
        ww.parentFile!!.deleteRecursively()
    }

    /** What WorkManager's WorkerWrapper does: its factory builds the worker with WorkerParameters, then startWork(). */
    private fun runGuard(): ListenableWorker.Result {
        val wm = WorkManagerImpl.getInstance(app)
        val cfg = wm.configuration
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            cfg.executor, cfg.workerCoroutineContext, wm.workTaskExecutor, cfg.workerFactory,
            WorkProgressUpdater(wm.workDatabase, wm.workTaskExecutor),
            WorkForegroundUpdater(wm.workDatabase, wm.processor, wm.workTaskExecutor),
        )
        val worker = cfg.workerFactory.createWorkerWithDefaultFallback(app, ZediUpdateGuardWorker::class.java.name, params)!!
        return worker.startWork().get(30, TimeUnit.SECONDS)
    }

    private fun zip(entries: Map<String, String>): File = tmp.newFile().also { f ->
        ZipOutputStream(f.outputStream()).use { z ->
            entries.forEach { (n, s) -> z.putNextEntry(ZipEntry(n)); z.write(s.toByteArray()); z.closeEntry() }
        }
    }

    private fun File.put(rel: String, text: String) = File(this, rel).apply { parentFile!!.mkdirs(); writeText(text) }
    private fun File.text(rel: String) = File(this, rel).readText()

    /** The installed state rewritten with a numeric value under the blank key, as the engine tests do, so it reads back. */
    private fun makeStateReadable(root: File) {
        val backend = LocalDirBackend(root)
        val s = PatchEngine.parseOverlayStateJson(
            root.text(stateRel).replace(Regex("\"\": \"[^\"]*\""), "\"\": \"1\""),
        )!!
        backend.writeBytesAtomic(stateRel, PatchEngine.serializeOverlayState(s))
    }

    @Test
    fun applicationSchedulesGuardWithConsentAndAutoKeep() {
        val wm = WorkManager.getInstance(app)
        // Work left by earlier tests in this JVM (WorkManager is one per process).
        wm.cancelAllWork().result.get()
        wm.pruneWork().result.get()
        fun guard() = wm.getWorkInfosForUniqueWork("zedi_arknights_update_guard").get()

        // Robolectric started the app without consent.
        assertEquals(emptyList<WorkInfo>(), guard())
        ZediPrefs.setConsentGranted(app, true, autoKeep = false)
        app.onCreate()
        assertEquals(emptyList<WorkInfo>(), guard())

        ZediPrefs.setConsentGranted(app, true, autoKeep = true)
        app.onCreate()
        val work = guard().single()
        assertEquals(TimeUnit.HOURS.toMillis(6), work.periodicityInfo!!.repeatIntervalMillis)
        assertTrue(work.state == WorkInfo.State.ENQUEUED || work.state == WorkInfo.State.RUNNING)
        // A later start keeps the same work.
        app.onCreate()
        assertEquals(work.id, guard().single().id)
        ZediUpdateGuardWorker.cancel(app)
    }

    private fun akPers(aSize: Int) = """{"manifestName":"torappu.idx","abInfos":[{"name":"a.ab","hash":"ha","abSize":$aSize,"totalSize":$aSize},""" +
        """{"name":"torappu.idx","hash":"hi","abSize":8,"totalSize":8}]}"""
    private fun akHot(versionId: String) = """{"versionId":"$versionId","abInfos":[{"name":"a.ab","hash":"ha","abSize":6,"totalSize":6},""" +
        """{"name":"torappu.idx","hash":"hi","abSize":8,"totalSize":8}]}"""

    /** The game updates: new versionId, fresh indexes, the patched bundle replaced by the game's own. */
    private fun akGameUpdate(versionId: String) {
        ak.put("Bundles/a.ab", "game-a2")
        ak.put(PatchEngine.PERS_REL, akPers(7))
        ak.put(PatchEngine.HOT_REL, akHot(versionId))
    }

    @Test
    fun guardReappliesArknightsPackAfterGameUpdate_onlyWithAutoKeep() {
        ak.put("Bundles/a.ab", "orig-a")
        ak.put("Bundles/torappu.idx", "orig-idx")
        ak.put(PatchEngine.PERS_REL, akPers(6))
        ak.put(PatchEngine.HOT_REL, akHot("24-05-01"))
        val pack = zip(
            mapOf(
                PatchEngine.META_FILE_NAME to """{"pack_type":"text","version":"0.42","idx_patch":"idx/torappu.idx","bundles":[{"name":"a.ab"}]}""",
                "Bundles/a.ab" to "RU-A",
                "idx/torappu.idx" to "RU-IDX",
            ),
        )
        PatchEngine.installPackages(LocalDirBackend(ak), listOf(pack), tmp.newFolder())
        ZediPrefs.saveCachedModState(app, true, "0.42", 0, "text")
        ZediPrefs.setConsentGranted(app, true, autoKeep = true)
        akGameUpdate("24-06-01")

        // As installed, the state keeps the bundle's short hash under a blank key and does not read
        // back, so the guard sees no pack and leaves the updated game as it is.
        assertEquals(ListenableWorker.Result.success(), runGuard())
        assertEquals("game-a2", ak.text("Bundles/a.ab"))
        assertEquals(akHot("24-06-01"), ak.text(PatchEngine.HOT_REL))

        makeStateReadable(ak)
        ZediPrefs.setAutoKeepEnabled(app, false)
        assertEquals(ListenableWorker.Result.success(), runGuard())
        assertEquals("game-a2", ak.text("Bundles/a.ab"))
        assertEquals(akPers(7), ak.text(PatchEngine.PERS_REL))

        ZediPrefs.setAutoKeepEnabled(app, true)
        assertEquals(ListenableWorker.Result.success(), runGuard())
        assertEquals("RU-A", ak.text("Bundles/a.ab"))
        // The first clean copy is kept; the game's new a.ab is not backed up over it.
        assertEquals("orig-a", ak.text("zedi_backup/clean_originals/Bundles/a.ab"))
        val a = JSONObject(ak.text(PatchEngine.PERS_REL)).getJSONArray("abInfos").getJSONObject(0)
        assertEquals(4L, a.getLong("abSize"))
        assertEquals(akPers(7), ak.text("zedi_backup/clean_originals/persistent_res_list.json"))
        assertEquals("24-06-01", PatchEngine.readOverlayState(LocalDirBackend(ak))!!.patchedVersionId)
    }

    @Test
    fun guardMigratesWutheringWavesModulesToNewVersionFolder() {
        val res = ZediEndpoints.WW_RESOURCES_REL
        ww.put("$res/2.1.0/Paks/pakchunk0.pak", "game-2.1.0")
        val meta = """{"pack_type":"text","version":"1.2","bundles":[{"name":"zedi_ru.pak","sha1":"%s"}]}"""
        val sha1 = java.security.MessageDigest.getInstance("SHA-1").digest("RU".toByteArray()).joinToString("") { "%02X".format(it) }
        val pack = zip(mapOf(PatchEngine.META_FILE_NAME to meta.format(sha1), "zedi_ru.pak" to "RU"))
        WutheringWavesPatchEngine.installPackages(LocalDirBackend(ww), listOf(pack), tmp.newFolder())
        makeStateReadable(ww)
        // Arknights has no pack here; its check is skipped and the Wuthering Waves one still runs.
        ZediPrefs.saveCachedModState(app, true, "1.2", 0, "text", gameId = "wuthering_waves")
        ZediPrefs.setConsentGranted(app, true, autoKeep = true, gameId = "wuthering_waves")
        ww.put("$res/2.2.0/Paks/pakchunk0.pak", "game-2.2.0")

        assertEquals(ListenableWorker.Result.success(), runGuard())
        assertEquals("RU", ww.text("$res/2.2.0/zedi_ru.pak"))
        assertTrue(!File(ww, "$res/2.1.0/zedi_ru.pak").exists())
        assertEquals("2.2.0", WutheringWavesPatchEngine.readOverlayState(LocalDirBackend(ww))!!.patchedVersionId)
    }
}
