/*
 * Tests that WutheringWavesPatchEngine installs modules from pack zips into the newest version
 * folder under the game's resources folder, moves them when a newer version folder appears,
 * restores the original files, and refuses bad input. The helpers build each case on disk in a
 * temporary folder. pack() writes a zip holding a meta JSON and one file per module, and game()
 * lays out version folders that each hold one game file. install() feeds two overlapping packs
 * through LocalDirBackend. Each test then reads the files and the saved state back from disk.
 */
package ru.zenrezo.mobile.patch

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.zenrezo.mobile.model.ZediEndpoints
import ru.zenrezo.mobile.storage.LocalDirBackend

@RunWith(RobolectricTestRunner::class)
class WutheringWavesPatchEngineTest {
    @get:Rule val tmp = TemporaryFolder()

    private val res = ZediEndpoints.WW_RESOURCES_REL
    /**
     * Where the engine saves its overlay state, relative to the game root.
     */
    private val stateRel = "zedi_backup/cached_overlay/zedi_overlay_state.json"

    /**
     * Upper-case hex SHA-1 of the UTF-8 bytes, two digits per byte and 40 characters in all.
     */
    private fun sha1(s: String) = MessageDigest.getInstance("SHA-1").digest(s.toByteArray()).joinToString("") { "%02X".format(it) }

    /** A pack zip: meta with pack type, version and one bundle entry (name + SHA-1) per module. */
    private fun pack(type: String, version: String, modules: Map<String, String>, sha1Of: (String) -> String = ::sha1, extra: String = ""): File {
        // sha1Of lets a test write a lower-case or deliberately wrong digest into the meta.
        val bundles = modules.entries.joinToString(",") { (n, c) -> """{"name":"$n","sha1":"${sha1Of(c)}"}""" }
        // extra is spliced in raw after the version, so it must begin with a comma.
        val meta = """{"pack_type":"$type","version":"$version"$extra,"bundles":[$bundles]}"""
        // The meta JSON sits in the zip beside the modules under PatchEngine.META_FILE_NAME.
        return tmp.newFile().also { f ->
            ZipOutputStream(f.outputStream()).use { z ->
                (modules + (PatchEngine.META_FILE_NAME to meta)).forEach { (n, c) ->
                    z.putNextEntry(ZipEntry(n)); z.write(c.toByteArray()); z.closeEntry()
                }
            }
        }
    }

    /** WW layout: Resources/<version>/ folders with one file of the game's own, plus a non-version folder. */
    private fun game(vararg versions: String): File = tmp.newFolder().apply {
        // Each version folder gets a game file reading "game-<version>", so the tests can show the
        // engine never overwrites it.
        versions.forEach { v -> File(this, "$res/$v/Paks/pakchunk0.pak").apply { parentFile!!.mkdirs(); writeText("game-$v") } }
        // Temp is not a version, so choosing the newest folder has to skip it.
        File(this, "$res/Temp").mkdirs()
    }

    private fun File.text(rel: String) = File(this, rel).readText()

    /**
     * The two packs share zedi_font.pak with different contents. The text pack's digests are
     * lower-case, so install only succeeds if the SHA-1 check ignores case.
     */
    private fun install(root: File) = WutheringWavesPatchEngine.installPackages(
        LocalDirBackend(root),
        listOf(
            pack("voice", "1.3", mapOf("zedi_vo.pak" to "VO", "zedi_font.pak" to "FONT-VO"), extra = ""","voices_count":120"""),
            pack("text", "1.2", mapOf("zedi_ru.pak" to "RU", "zedi_font.pak" to "FONT-TEXT"), sha1Of = { sha1(it).lowercase() }),
        ),
        tmp.newFolder(),
    )

    @Test
    fun installIntoNewestVersionFolder_thenStateAndRestore() {
        // A string compare would rank "2.9.1" above "2.10.0", because '9' is greater than '1'.
        val root = game("2.9.1", "2.10.0")
        val backend = LocalDirBackend(root)
        val state = install(root)

        // "2.10.0" is newer than "2.9.1" (numeric compare); voice (priority 20) wins the shared font module.
        assertEquals("RU", root.text("$res/2.10.0/zedi_ru.pak"))
        assertEquals("VO", root.text("$res/2.10.0/zedi_vo.pak"))
        assertEquals("FONT-VO", root.text("$res/2.10.0/zedi_font.pak"))
        assertFalse(File(root, "$res/2.9.1/zedi_ru.pak").exists())
        assertEquals("game-2.10.0", root.text("$res/2.10.0/Paks/pakchunk0.pak"))
        assertEquals("2.10.0", state.patchedVersionId)
        assertEquals(setOf("text", "voice"), state.installedPacks)
        assertEquals("1.3", state.modVersion)
        assertEquals(120, state.voicesCount)
        // The text pack gave a lower-case digest, yet the state holds the upper-case one, so the
        // engine stores it normalised.
        assertEquals(sha1("RU"), state.bundles.getValue("zedi_ru.pak").md5Full)
        assertEquals("voice", state.bundles.getValue("zedi_font.pak").packType)

        // The state is written with PatchEngine's serializer, whose blank key holds the SHA-1; the
        // parser reads cid/cat as numbers from that key, so the saved state does not read back.
        assertTrue(File(root, stateRel).isFile)
        assertNull(WutheringWavesPatchEngine.readOverlayState(backend))

        WutheringWavesPatchEngine.restoreOriginalFiles(backend)
        // With no readable state only the cache goes; modules and the game's files stay.
        assertFalse(File(root, "zedi_backup/cached_overlay").exists())
        assertTrue(File(root, "$res/2.10.0/zedi_ru.pak").exists())
        assertEquals("game-2.10.0", root.text("$res/2.10.0/Paks/pakchunk0.pak"))
    }

    @Test
    fun migratesModulesWhenNewerVersionFolderAppears() {
        val root = game("2.1.0")
        val backend = LocalDirBackend(root)
        val installed = install(root)
        // This newer version folder appears after install, as it would after a game update.
        File(root, "$res/2.2.0").mkdirs()
        // As installed, the state is unreadable, so the guard sees no overlay and moves nothing.
        val none = WutheringWavesPatchEngine.fastVerifyAndMigrateIfNeeded(backend, true)
        // elapsedMs is copied from the result itself, so the comparison ignores timing.
        assertEquals(VerifyOutcome(false, true, 0, 0, "", none.elapsedMs), none)
        assertFalse(File(root, "$res/2.2.0/zedi_ru.pak").exists())

        // A state that reads back (the blank-key value numeric) drives the migration itself.
        val readable = installed.copy(bundles = installed.bundles.mapValues { it.value.copy(md5 = "1") })
        File(root, stateRel).writeBytes(PatchEngine.serializeOverlayState(readable))
        // With false the guard only reports the newer folder "2.2.0" and moves nothing.
        val held = WutheringWavesPatchEngine.fastVerifyAndMigrateIfNeeded(backend, false)
        assertEquals(VerifyOutcome(true, false, 0, 0, "2.2.0", held.elapsedMs), held)
        assertFalse(File(root, "$res/2.2.0/zedi_ru.pak").exists())

        val moved = WutheringWavesPatchEngine.fastVerifyAndMigrateIfNeeded(backend, true)
        // Three modules move: zedi_ru.pak, zedi_vo.pak and zedi_font.pak.
        assertEquals(VerifyOutcome(true, false, 3, 0, "2.2.0", moved.elapsedMs), moved)
        assertEquals("FONT-VO", root.text("$res/2.2.0/zedi_font.pak"))
        assertFalse(File(root, "$res/2.1.0/zedi_ru.pak").exists())
        assertEquals("game-2.1.0", root.text("$res/2.1.0/Paks/pakchunk0.pak"))
        assertEquals("2.2.0", WutheringWavesPatchEngine.readOverlayState(backend)!!.patchedVersionId)
        // A second run finds the overlay already in the newest folder and moves nothing.
        val ok = WutheringWavesPatchEngine.fastVerifyAndMigrateIfNeeded(backend, true)
        assertEquals(VerifyOutcome(true, true, 0, 0, "2.2.0", ok.elapsedMs), ok)

        WutheringWavesPatchEngine.restoreOriginalFiles(backend)
        // With a readable state, restore removes every module, so 2.2.0 is left empty and 2.1.0
        // keeps only its Paks folder.
        assertEquals(emptyList<String>(), File(root, "$res/2.2.0").list()!!.toList())
        assertEquals(listOf("Paks"), File(root, "$res/2.1.0").list()!!.toList())
        assertFalse(File(root, "zedi_backup/cached_overlay").exists())
    }

    @Test
    fun badSha1OrMissingVersionFolderStopsInstallWithNothingWritten() {
        // Install must fail with exactly this IOException message and must never create
        // zedi_backup.
        fun expectFailure(root: File, zips: List<File>, message: String) {
            try {
                WutheringWavesPatchEngine.installPackages(LocalDirBackend(root), zips, tmp.newFolder())
                fail("install should stop: $message")
            } catch (e: IOException) {
                assertEquals(message, e.message)
            }
            assertFalse(File(root, "zedi_backup").exists())
        }
        val root = game("2.1.0")
        val good = pack("text", "1.2", mapOf("zedi_ru.pak" to "RU"))
        // The digest written for zedi_vo.pak is the SHA-1 of "other", so it cannot match the
        // module "VO".
        val bad = pack("voice", "1.2", mapOf("zedi_vo.pak" to "VO"), sha1Of = { sha1("other") })
        expectFailure(root, listOf(good, bad), "Ошибка контрольной суммы SHA-1 для zedi_vo.pak")
        // Every module is checked before any is written, so the good pack left nothing either.
        assertEquals(listOf("Paks"), File(root, "$res/2.1.0").list()!!.toList())

        // With no versions the only folder under the resources path is Temp, and the engine stops
        // with the missing-folder message.
        expectFailure(
            game(), listOf(good),
            "Не найдена папка $res. Запустите игру хотя бы один раз и дождитесь загрузки данных.",
        )
    }
}
