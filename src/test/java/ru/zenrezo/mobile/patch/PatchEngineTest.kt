/*
 * Exercises PatchEngine on a temporary game folder through LocalDirBackend: parsing pack meta,
 * installing a pack, restoring the originals, rejecting bad archives, and
 * fastVerifyAndReapplyIfNeeded after the game has updated. game() lays out two bundles plus the
 * two JSON index lists that the engine rewrites, and textPack() zips a meta file, replacement
 * bundles and an index patch. Install copies the untouched files to zedi_backup/clean_originals,
 * writes the overlay state under zedi_backup/cached_overlay, and restore deletes both folders. The
 * tests then assert on file contents, index fields and the outcomes the engine returns.
 */
package ru.zenrezo.mobile.patch

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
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
import ru.zenrezo.mobile.storage.LocalDirBackend

@RunWith(RobolectricTestRunner::class)
class PatchEngineTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Lowercase hex MD5, in the same form the engine writes into the index lists and checks
     * against md5_full.
     */
    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * Each call writes a new temporary zip, one stored entry per map pair, with UTF-8 text bodies.
     */
    private fun zip(entries: Map<String, String>): File = tmp.newFile().also { f ->
        ZipOutputStream(f.outputStream()).use { z ->
            entries.forEach { (n, s) -> z.putNextEntry(ZipEntry(n)); z.write(s.toByteArray()); z.closeEntry() }
        }
    }

    /**
     * put creates any missing parent folders, so nested paths such as Bundles/ru/new.ab can be
     * written directly.
     */
    private fun File.put(rel: String, text: String) = File(this, rel).apply { parentFile!!.mkdirs(); writeText(text) }
    private fun File.text(rel: String) = File(this, rel).readText()

    /**
     * abSize 6 and 8 are the byte lengths of "orig-a" and "orig-idx", the contents game() writes
     * for the two bundles.
     */
    private fun persJson() = """{"manifestName":"torappu.idx","abInfos":[{"name":"a.ab","hash":"ha","abSize":6,"totalSize":6},""" +
        """{"name":"torappu.idx","hash":"hi","abSize":8,"totalSize":8}]}"""
    /**
     * The hot list repeats both entries and adds a versionId, which the tests change to simulate a
     * game update.
     */
    private fun hotJson(versionId: String) = """{"versionId":"$versionId","abInfos":[{"name":"a.ab","hash":"ha","abSize":6,"totalSize":6,"pid":"p1"},""" +
        """{"name":"torappu.idx","hash":"hi","md5":"0","abSize":8,"totalSize":8}]}"""

    /** Arknights layout: Bundles/ with both index lists, one bundle and the manifest bundle. */
    private fun game(): File = tmp.newFolder().apply {
        put("Bundles/a.ab", "orig-a")
        put("Bundles/torappu.idx", "orig-idx")
        put(PatchEngine.PERS_REL, persJson())
        put(PatchEngine.HOT_REL, hotJson("24-05-01"))
    }

    /**
     * The default md5_full is the hash of "RU-A", and abSize 4 is its length; passing another hash
     * makes the MD5 check fail. The new bundle has no hash, and the index patch replaces
     * torappu.idx.
     */
    private fun textPack(aMd5: String = md5("RU-A")) = zip(
        mapOf(
            PatchEngine.META_FILE_NAME to """{"pack_type":"text","version":"0.42","idx_patch":"idx/torappu.idx","bundles":[""" +
                """{"name":"a.ab","md5_full":"$aMd5","abSize":4},{"name":"ru/new.ab"}]}""",
            "Bundles/a.ab" to "RU-A",
            "Bundles/ru/new.ab" to "RU-NEW",
            "idx/torappu.idx" to "RU-IDX",
        ),
    )

    @Test
    fun parsePatchMeta_appliesDefaultsAndNameRules() {
        // This covers idx_patch given as an object with zip_path, a bundle name carrying the
        // Bundles/ prefix, a name without .ab, and a blank name.
        val voice = PatchEngine.parsePatchMeta(
            """{"pack_type":"voice","version":"0.50","voices_count":120,"idx_patch":{"zip_path":"idx/m.idx"},"bundles":[
              {"name":"Bundles/v/x.ab","size":7,"md5":"ignored","md5_full":"ffff"},{"name":"data.bin"},{"name":"  "}]}""",
        )
        // The voice pack gets load priority 20, against 10 for a text pack below.
        assertEquals(20, voice.loadPriority)
        assertEquals("com.YoStarEN.Arknights", voice.packageName)
        assertEquals(120, voice.voicesCount)
        assertEquals("idx/m.idx", voice.idxPatchZipPath)
        // The blank name is skipped; "Bundles/" is stripped and the zip path defaults back to it.
        assertEquals(listOf("v/x.ab", "data.bin"), voice.bundles.map { it.name })
        val x = voice.bundles[0]
        assertEquals("Bundles/v/x.ab", x.zipPath)
        // A single "size" field fills both abSize and totalSize.
        assertEquals(7L, x.abSize)
        assertEquals(7L, x.totalSize)
        // The short hash is read from a blank key, so a plain "md5" field is ignored and md5 falls back to md5_full.
        assertEquals("ffff", x.md5)
        // The .ab bundle gets metaFlag 0 here, while data.bin gets 1.
        assertEquals(0, x.metaFlag)
        assertEquals(1, voice.bundles[1].metaFlag)
        assertNull(x.cid)

        // A meta holding only idx_patch falls back to pack type "text" and version "0.40", and
        // idx_patch may be a plain string.
        val text = PatchEngine.parsePatchMeta("""{"idx_patch":"idx/t.idx"}""")
        assertEquals("text", text.packType)
        assertEquals(10, text.loadPriority)
        assertEquals("0.40", text.version)
        assertEquals("idx/t.idx", text.idxPatchZipPath)
        assertTrue(text.bundles.isEmpty())
    }

    @Test
    fun installThenRestore_onArknightsFolder() {
        val root = game()
        val backend = LocalDirBackend(root)
        val steps = mutableListOf<Pair<String, Int>>()
        // The last progress step must be the success message at 100.
        val state = PatchEngine.installPackages(backend, listOf(textPack()), tmp.newFolder(), { s, p -> steps += s to p })

        assertEquals("Русификатор успешно установлен!" to 100, steps.last())
        assertEquals("RU-A", root.text("Bundles/a.ab"))
        assertEquals("RU-NEW", root.text("Bundles/ru/new.ab"))
        assertEquals("RU-IDX", root.text("Bundles/torappu.idx"))
        // Originals are copied before being overwritten; bundles keep their Bundles/ path in the
        // backup, while the index and the list go in flat.
        assertEquals("orig-a", root.text("zedi_backup/clean_originals/Bundles/a.ab"))
        assertEquals("orig-idx", root.text("zedi_backup/clean_originals/torappu.idx"))
        assertEquals(persJson(), root.text("zedi_backup/clean_originals/persistent_res_list.json"))

        val pers = JSONObject(root.text(PatchEngine.PERS_REL)).getJSONArray("abInfos")
        // The a.ab entry takes abSize 4 from the meta, and the new bundle is appended as the third
        // entry after the two existing ones.
        assertEquals(4L, pers.getJSONObject(0).getLong("abSize"))
        assertEquals("ru/new.ab", pers.getJSONObject(2).getString("name"))
        val hotIdx = JSONObject(root.text(PatchEngine.HOT_REL)).getJSONArray("abInfos").getJSONObject(1)
        // The hot entry for the index gets the MD5 of the installed "RU-IDX" and its length, 6.
        assertEquals(md5("RU-IDX"), hotIdx.getString("md5"))
        assertEquals(6L, hotIdx.getLong("abSize"))

        assertEquals(setOf("text"), state.installedPacks)
        assertEquals("0.42", state.modVersion)
        // The version id is read from the hot list at install time.
        assertEquals("24-05-01", state.patchedVersionId)
        // The persistent list's size after the rewrite is kept, so later checks can compare it
        // with the live file.
        assertEquals(File(root, PatchEngine.PERS_REL).length(), state.persSizeAfterPatch)
        // The flag is true only for a bundle already listed in the original persistent list.
        assertTrue(state.bundles.getValue("a.ab").hadCleanOriginalInPers)
        assertFalse(state.bundles.getValue("ru/new.ab").hadCleanOriginalInPers)
        // The saved state cannot be read back: the serializer writes the short hash under a blank key
        // and the parser reads cid/cat as numbers from that same key, so parsing fails.
        assertTrue(File(root, "zedi_backup/cached_overlay/zedi_overlay_state.json").isFile)
        assertNull(PatchEngine.readOverlayState(backend))

        // Restore puts back both lists and the index bundle from clean_originals, then deletes
        // both backup folders.
        PatchEngine.restoreOriginalFiles(backend)
        // Indexes and the manifest bundle come back from the clean copies of the same game version.
        assertEquals(persJson(), root.text(PatchEngine.PERS_REL))
        assertEquals(hotJson("24-05-01"), root.text(PatchEngine.HOT_REL))
        assertEquals("orig-idx", root.text("Bundles/torappu.idx"))
        assertFalse(File(root, "zedi_backup/clean_originals").exists())
        assertFalse(File(root, "zedi_backup/cached_overlay").exists())
        // Without a readable state no bundle is known, so the bundle files stay as installed.
        assertEquals("RU-A", root.text("Bundles/a.ab"))
        assertTrue(File(root, "Bundles/ru/new.ab").exists())
    }

    @Test
    fun installStopsOnBadArchiveBeforeIndexesAreWritten() {
        // Each failure must carry exactly the expected message and must leave no overlay state
        // file.
        fun expectFailure(root: File, zip: File, message: String) {
            try {
                PatchEngine.installPackages(LocalDirBackend(root), listOf(zip), tmp.newFolder())
                fail("install should stop: $message")
            } catch (e: IOException) {
                assertEquals(message, e.message)
            }
            assertFalse(File(root, "zedi_backup/cached_overlay/zedi_overlay_state.json").exists())
        }
        val root = game()
        // A wrong MD5 stops the install with a.ab and the persistent list still untouched.
        expectFailure(root, textPack(aMd5 = md5("other")), "Ошибка контрольной суммы MD5 для a.ab")
        assertEquals("orig-a", root.text("Bundles/a.ab"))
        assertEquals(persJson(), root.text(PatchEngine.PERS_REL))

        // The meta names b.ab, but the zip has no such entry.
        val missing = zip(mapOf(PatchEngine.META_FILE_NAME to """{"bundles":[{"name":"b.ab"}]}"""))
        expectFailure(root, missing, "В архиве ${missing.name} отсутствует файл b.ab")
        // A name containing ".." is refused before anything is extracted.
        val escape = zip(mapOf(PatchEngine.META_FILE_NAME to """{"bundles":[{"name":"../x.ab"}]}""", "../x.ab" to "x"))
        expectFailure(root, escape, "Недопустимое имя файла в архиве: ../x.ab")

        // An empty folder has no persistent list to patch, so the install is refused with a hint
        // to run the game first.
        val noGameData = tmp.newFolder()
        expectFailure(
            noGameData, textPack(),
            "Не найден Bundles/persistent_res_list.json. Запустите игру хотя бы один раз и дождитесь загрузки данных.",
        )
    }

    @Test
    fun fastVerify_afterGameUpdate_bundleStateUnreadableSoNothingIsReapplied() {
        val root = game()
        val backend = LocalDirBackend(root)
        PatchEngine.installPackages(backend, listOf(textPack()), tmp.newFolder())
        // Simulates a game update: the game rewrites a.ab and the hot list moves to a new
        // versionId.
        root.put("Bundles/a.ab", "game-a2")
        root.put(PatchEngine.HOT_REL, hotJson("24-06-01"))

        val out = PatchEngine.fastVerifyAndReapplyIfNeeded(backend, true)
        // elapsedMs is copied from the result, so the comparison covers only the other fields;
        // nothing on disk is changed.
        assertEquals(VerifyOutcome(false, true, 0, 0, "", out.elapsedMs), out)
        assertEquals("game-a2", root.text("Bundles/a.ab"))
        assertEquals(hotJson("24-06-01"), root.text(PatchEngine.HOT_REL))
    }

    @Test
    fun fastVerify_reappliesOnNewGameVersion_withReadableState() {
        val root = game()
        val backend = LocalDirBackend(root)
        // A pack that only patches the manifest leaves a state without bundle records, which reads back.
        val idxOnly = zip(
            mapOf(PatchEngine.META_FILE_NAME to """{"version":"0.42","idx_patch":"idx/torappu.idx"}""", "idx/torappu.idx" to "RU-IDX"),
        )
        PatchEngine.installPackages(backend, listOf(idxOnly), tmp.newFolder())
        val ok = PatchEngine.fastVerifyAndReapplyIfNeeded(backend, true)
        // Right after install the check reports the patched version 24-05-01.
        assertEquals(VerifyOutcome(true, true, 0, 0, "24-05-01", ok.elapsedMs), ok)

        // The game updates: new versionId and a fresh persistent list of another size.
        val newPers = persJson().replace("\"hi\"", "\"hi2\"")
        root.put(PatchEngine.PERS_REL, newPers)
        root.put(PatchEngine.HOT_REL, hotJson("24-06-01"))

        // With reapply off, the new version is only reported and the live list is left as it is.
        val reportOnly = PatchEngine.fastVerifyAndReapplyIfNeeded(backend, false)
        assertEquals(VerifyOutcome(true, false, 0, 0, "24-06-01", reportOnly.elapsedMs), reportOnly)
        assertEquals(newPers, root.text(PatchEngine.PERS_REL))

        // With reapply on, the live lists of the new version are saved as the clean originals, and
        // the state records the new version and the list's new size; a further check then reports
        // the second flag true.
        val re = PatchEngine.fastVerifyAndReapplyIfNeeded(backend, true)
        assertEquals(VerifyOutcome(true, false, 0, 0, "24-06-01", re.elapsedMs), re)
        // The live indexes of the new version become the clean originals.
        assertEquals(newPers, root.text("zedi_backup/clean_originals/persistent_res_list.json"))
        assertEquals("24-06-01", JSONObject(root.text("zedi_backup/clean_originals/backup_origin.json")).getString("versionId"))
        val state = PatchEngine.readOverlayState(backend)!!
        assertEquals("24-06-01", state.patchedVersionId)
        assertEquals(File(root, PatchEngine.PERS_REL).length(), state.persSizeAfterPatch)
        val again = PatchEngine.fastVerifyAndReapplyIfNeeded(backend, true)
        assertEquals(VerifyOutcome(true, true, 0, 0, "24-06-01", again.elapsedMs), again)
    }
}
