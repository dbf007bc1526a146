/*
 * Runs the main screen against a documents provider backed by a temp folder. The user picks the
 * Arknights data folder through the SAF picker, the saved tree becomes the access route, and the
 * installed-overlay status is read through it. A zip install then ends in the error dialog, with
 * the game files unchanged. setUp writes the game files and an overlay state for v0.41, registers
 * ExternalStorageDocumentsStandIn under its authority and closes the all-files route, so the
 * picked tree is the only route to the files.
 */
package ru.zenrezo.mobile.ui

import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.view.View
import android.widget.TextView
import java.io.File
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
import org.robolectric.android.controller.ContentProviderController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import ru.zenrezo.mobile.model.AccessMode
import ru.zenrezo.mobile.model.OverlayState
import ru.zenrezo.mobile.net.closedServerUrl
import ru.zenrezo.mobile.net.writePack
import ru.zenrezo.mobile.patch.PatchEngine
import ru.zenrezo.mobile.stubs.ExternalStorageDocumentsStandIn
import ru.zenrezo.mobile.util.ZediPrefs

/** Job 10 from the main screen: the folder picked through SAF becomes the access route. */
@RunWith(RobolectricTestRunner::class)
class MainActivitySafTest {
    @get:Rule val tmp = TemporaryFolder()
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * The game's files folder inside the provider's storage; the test reads it directly to confirm
     * the failed install left a.ab as written.
     */
    private lateinit var files: File

    /**
     * Clicks the first view under this one whose text equals label exactly; first throws if none
     * matches.
     */
    private fun View.click(label: String) = views(this).first { it.text.toString() == label }.performClick()

    @Before
    fun setUp() {
        ShadowEnvironment.addExternalDir("emulated0")
        shadowOf(ctx.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, ctx.applicationInfo.uid, ctx.packageName, AppOpsManager.MODE_IGNORED)
        val storage = tmp.newFolder("emulated0")
        files = File(storage, "Android/data/com.YoStarEN.Arknights/files")
        File(files, "Bundles").mkdirs()
        File(files, PatchEngine.PERS_REL).writeText("""{"manifestName":"","abInfos":[{"name":"a.ab","hash":"ha","abSize":6,"totalSize":6}]}""")
        File(files, PatchEngine.HOT_REL).writeText("""{"versionId":"24-05-01","abInfos":[{"name":"a.ab","hash":"ha","abSize":6,"totalSize":6}]}""")
        File(files, "Bundles/a.ab").writeText("orig-a")
        File(files, "zedi_backup/cached_overlay").mkdirs()
        // The v0.41 state is written in advance, so the status line can be checked as soon as the
        // tree is picked.
        File(files, "zedi_backup/cached_overlay/zedi_overlay_state.json").writeBytes(
            PatchEngine.serializeOverlayState(OverlayState("0.41", 7, linkedSetOf("text"), "24-05-01", 60L, 1700000000L, 0, emptyMap())),
        )
        // Registers the provider that serves the storage folder, under the same authority the tree
        // URI below is built with.
        ContentProviderController.of(ExternalStorageDocumentsStandIn(storage)).create(ExternalStorageDocumentsStandIn.AUTHORITY)
        System.setProperty("zedi.server", closedServerUrl())
    }

    @After
    fun tearDown() {
        System.clearProperty("zedi.server")
    }

    @Test
    fun pickedTree_becomesSafAccess_statusIsReadThroughIt_andInstallShowsTheOpenModeError() {
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val screen = activity.window.decorView
        // Lets the startup server check settle on offline before the access dialog is opened.
        await("server check") { activity.serverBadgeTv.text.contains("офлайн") }

        screen.click("Настроить доступ к папке игры")
        ShadowDialog.getLatestDialog().window!!.decorView.click("Выбрать папку (SAF)")
        // The SAF button starts the picker for a result; the test takes that request and answers
        // it as the system would.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        // The grant is at the package folder, not at files; the backend then descends into files.
        val tree = DocumentsContract.buildTreeDocumentUri(ExternalStorageDocumentsStandIn.AUTHORITY, "primary:Android/data/com.YoStarEN.Arknights")
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree))

        // Handling the result stores the tree URI in ZediPrefs; the badge and status lines below
        // then come from the tree route.
        assertEquals(tree.toString(), ZediPrefs.getSafTreeUri(activity))
        await("SAF badge") { views(screen).any { it.text.toString() == "Доступ: ${AccessMode.SAF_DOCUMENT_TREE.labelRu}" } }
        await("status") { views(screen).any { it.text.startsWith("Установлен русификатор v0.41") } }

        // Install from a picked zip: every write through the tree opens its stream with the mode "".
        ZediPrefs.setConsentGranted(activity, true, false)
        val pack = writePack(tmp.newFile("pack.zip"), "arknights", "text", "0.42")
        screen.click("Установить из файла (.zip)")
        val zipPicker = shadowOf(activity).nextStartedActivityForResult
        // A file URI to the written pack answers the zip picker, which starts the install through
        // the tree.
        shadowOf(activity).receiveResult(zipPicker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pack)))
        // Before any dialog exists, the safe call yields null, so the condition stays false until
        // the error dialog appears.
        await("error modal") {
            ShadowDialog.getLatestDialog()?.let { d -> views(d.window!!.decorView).any { it.text.toString() == "Не удалось установить русификатор" } } == true
        }
        // The failed install left the bundle as setUp wrote it, and the main screen shows the same
        // failure text.
        assertEquals("orig-a", File(files, "Bundles/a.ab").readText())
        assertTrue(views(screen).any { it.text.toString() == "Не удалось установить русификатор" })
    }
}
