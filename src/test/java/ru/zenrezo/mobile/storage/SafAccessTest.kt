package ru.zenrezo.mobile.storage

import android.app.AppOpsManager
import android.provider.DocumentsContract
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ContentProviderController
import org.robolectric.shadows.ShadowEnvironment
import ru.zenrezo.mobile.model.AccessMode
import ru.zenrezo.mobile.model.OverlayState
import ru.zenrezo.mobile.net.writePack
import ru.zenrezo.mobile.patch.PatchEngine
import ru.zenrezo.mobile.stubs.ExternalStorageDocumentsStandIn
import ru.zenrezo.mobile.util.ZediPrefs

/** Job 10: a folder granted through SAF, reached through the external-storage documents provider. */
@RunWith(RobolectricTestRunner::class)
class SafAccessTest {
    @get:Rule val tmp = TemporaryFolder()

    private val ctx get() = RuntimeEnvironment.getApplication()
    private lateinit var storage: File
    private lateinit var pkgDir: File

    private val pers = """{"manifestName":"","abInfos":[{"name":"a.ab","hash":"ha","abSize":6,"totalSize":6}]}"""
    private val hot = """{"versionId":"24-05-01","abInfos":[{"name":"a.ab","hash":"ha","abSize":6,"totalSize":6}]}"""

    private fun File.put(rel: String, text: String) = File(this, rel).apply { parentFile!!.mkdirs(); writeText(text) }

    /** The tree URI the system picker returns for a folder under shared storage. */
    private fun treeUri(docId: String) =
        DocumentsContract.buildTreeDocumentUri(ExternalStorageDocumentsStandIn.AUTHORITY, docId).toString()

    @Before
    fun setUp() {
        // A phone always has its primary shared-storage volume (Environment reads it first); the
        // user who picks a folder has not granted all-files access.
        ShadowEnvironment.addExternalDir("emulated0")
        shadowOf(ctx.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, ctx.applicationInfo.uid, ctx.packageName, AppOpsManager.MODE_IGNORED)
        storage = tmp.newFolder("emulated0")
        pkgDir = File(storage, "Android/data/com.YoStarEN.Arknights")
        File(pkgDir, "files").apply { put(PatchEngine.PERS_REL, pers); put(PatchEngine.HOT_REL, hot); put("Bundles/a.ab", "orig-a") }
        ContentProviderController.of(ExternalStorageDocumentsStandIn(storage)).create(ExternalStorageDocumentsStandIn.AUTHORITY)
    }

    @Test
    fun savedTree_resolvesToSafBackend_andReadsTheInstalledState() {
        val state = OverlayState("0.42", 120, linkedSetOf("text", "voice"), "24-05-01", 99L, 1700000000L, 0, emptyMap())
        File(pkgDir, "files/zedi_backup/cached_overlay").mkdirs()
        File(pkgDir, "files/zedi_backup/cached_overlay/zedi_overlay_state.json").writeBytes(PatchEngine.serializeOverlayState(state))
        // The user granted the package folder; the backend descends into its "files" child.
        ZediPrefs.setSafTreeUri(ctx, treeUri("primary:Android/data/com.YoStarEN.Arknights"))

        val backend = GameDataAccessor.resolveBackend(ctx, tryConnectAdb = false)
        assertTrue(backend is SafDocumentTreeBackend)
        assertEquals(AccessMode.SAF_DOCUMENT_TREE, GameDataAccessor.detectCurrentAccessMode(ctx))
        assertEquals(state, PatchEngine.readOverlayState(backend!!))
        assertEquals(pers.length.toLong(), backend.statSize(PatchEngine.PERS_REL))
        assertEquals(listOf("a.ab", "hot_update_list.json", "persistent_res_list.json"), backend.listChildNames("Bundles").sorted())
    }

    @Test
    fun install_throughSaf_isStoppedByTheOpenMode_afterTheBackupFileIsCreated() {
        ZediPrefs.setSafTreeUri(ctx, treeUri("primary:Android/data/com.YoStarEN.Arknights"))
        val backend = GameDataAccessor.resolveBackend(ctx, tryConnectAdb = false)!!
        val pack = writePack(tmp.newFile("arknights_android_text_ru.zip"), "arknights", "text", "0.42")

        // The backend opens every output stream with the mode "", which Android's
        // ParcelFileDescriptor.parseMode refuses; the first write is the clean-index backup.
        val e = assertThrows(IllegalArgumentException::class.java) {
            PatchEngine.installPackages(backend, listOf(pack), tmp.newFolder("work"))
        }
        assertEquals("Bad mode: ", e.message)
        val files = File(pkgDir, "files")
        assertEquals(0L, File(files, "zedi_backup/clean_originals/persistent_res_list.json").length())
        assertEquals(pers, File(files, PatchEngine.PERS_REL).readText())
        assertEquals("orig-a", File(files, "Bundles/a.ab").readText())
    }

    @Test
    fun treeRules_filesRootKept_probeFolderRequired_perGameKey() {
        // A tree granted at "files" itself is kept as the root.
        ZediPrefs.setSafTreeUri(ctx, treeUri("primary:Android/data/com.YoStarEN.Arknights/files"))
        assertEquals("orig-a", GameDataAccessor.resolveBackend(ctx, false)!!.readBytes("Bundles/a.ab")!!.decodeToString())
        // The Arknights grant does not serve another game.
        assertEquals(AccessMode.NEEDS_SETUP, GameDataAccessor.detectCurrentAccessMode(ctx, gameId = "wuthering_waves"))
        // Without the probe folder (Bundles) the tree is not used.
        File(pkgDir, "files/Bundles").deleteRecursively()
        assertNull(GameDataAccessor.resolveBackend(ctx, false))
    }

    @Test
    fun failedListing_isThrown_andTriedAgainLater() {
        ZediPrefs.setSafTreeUri(ctx, treeUri("primary:Android/data/com.YoStarEN.Arknights"))
        val backend = GameDataAccessor.resolveBackend(ctx, tryConnectAdb = false)!!
        // The provider cannot list "files" while it is moved away; once back, its files are found.
        val files = File(pkgDir, "files")
        val away = File(pkgDir, "files.away")
        assertTrue(files.renameTo(away))
        assertThrows(IllegalArgumentException::class.java) { backend.exists(PatchEngine.PERS_REL) }
        assertTrue(away.renameTo(files))
        assertTrue(backend.exists(PatchEngine.PERS_REL))
    }
}
