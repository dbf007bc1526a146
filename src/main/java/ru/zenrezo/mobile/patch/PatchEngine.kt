/*
 * Merges text and voice patch archives into the game's two resource index files under Bundles/,
 * copies each patched bundle into place and saves an overlay state JSON of the applied bundles
 * under zedi_backup/cached_overlay. installPackages orders archives by load priority, then either
 * merges in a local stage directory and applies everything with one POSIX shell script or calls
 * the backend file by file. Both paths pick a clean or live index base, reapply retained records,
 * apply each archive's bundles, prune dropped ones and write indexes and state last. Later runs
 * use that state and the clean_originals backups to verify, reapply or undo the patch.
 */
package ru.zenrezo.mobile.patch

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import ru.zenrezo.mobile.model.OverlayBundleRecord
import ru.zenrezo.mobile.model.OverlayState
import ru.zenrezo.mobile.model.PatchBundleEntry
import ru.zenrezo.mobile.model.PatchMeta
import ru.zenrezo.mobile.storage.BatchStageCapableBackend
import ru.zenrezo.mobile.storage.GameFileBackend
import java.util.zip.ZipFile
import java.io.IOException
import java.util.HashMap
import java.util.HashSet
import ru.zenrezo.mobile.storage.ZediAdbManager
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import org.json.JSONException
import java.io.FileInputStream
import java.security.MessageDigest

object PatchEngine {
    /**
     * Looked up at the archive root first; sortZipsByLoadPriority and both install paths then fall
     * back to the first entry whose name ends with "/" plus this name, so the metadata may sit
     * inside a folder of the archive.
     */
    const val META_FILE_NAME = "zedi_android_patch_meta.json"
    /**
     * Paths relative to the backend's target root. The install, verify and restore code spells
     * these same paths out as string literals, so renaming a file means changing those literals
     * too.
     */
    const val HOT_REL = "Bundles/hot_update_list.json"
    const val PERS_REL = "Bundles/persistent_res_list.json"
    private const val CLEAN_BACKUP_DIR = "zedi_backup/clean_originals"
    private const val CLEAN_HOT_BACKUP_REL = "$CLEAN_BACKUP_DIR/hot_update_list.json"
    private const val CLEAN_PERS_BACKUP_REL = "$CLEAN_BACKUP_DIR/persistent_res_list.json"
    private const val CLEAN_BACKUP_META_REL = "$CLEAN_BACKUP_DIR/backup_origin.json"
    private const val OVERLAY_CACHE_DIR = "zedi_backup/cached_overlay"
    /**
     * Read by readOverlayState; the install and reapply code writes the same path as a literal,
     * and fastVerifyAndReapplyIfNeeded treats an unreadable state here as "no overlay installed".
     */
    private const val OVERLAY_STATE_REL = "$OVERLAY_CACHE_DIR/zedi_overlay_state.json"

    /**
     * Turns an archive's metadata JSON into PatchMeta, filling each missing field with a default
     * so partial metadata still installs. A malformed document or a non-object element in
     * "bundles" makes the JSONObject calls throw; sortZipsByLoadPriority swallows that, while the
     * install paths let it abort the install. Bundles with a blank name are dropped.
     */
    fun parsePatchMeta(jsonText: String): PatchMeta {
        val root = JSONObject(jsonText)
        // Falls back to the "package_Name" spelling and then to a fixed default when both keys are
        // blank or missing.
        val packageName =
            root.optString("package_name")
                .ifBlank { root.optString("package_Name", "com.YoStarEN.Arknights") }
        // A missing "bundles" array yields an empty list; the install loops then copy no bundles
        // for this archive but still record its pack type and version.
        val bundlesArray = root.optJSONArray("bundles") ?: JSONArray()
        val bundles = ArrayList<PatchBundleEntry>(bundlesArray.length())
        for (i in 0 until bundlesArray.length()) {
            val o = bundlesArray.getJSONObject(i)
            // After whitespace is trimmed a leading "Bundles/" is removed, so "Bundles/a/b.dat"
            // and "a/b.dat" both become "a/b.dat", relative to the game's Bundles directory.
            val name = (o.optString("name").ifBlank { o.optString("") })
                .trim().trimStart(*charArrayOf()).removePrefix("Bundles/")
            if (name.isBlank()) continue
            // Default archive path is "Bundles/<name>"; the install loops also try
            // "Bundles/<name>" and the bare name before giving up, so an explicit zip_path only
            // matters when the file sits elsewhere.
            val zipPath = (o.optString("zip_path")).ifBlank { "Bundles/$name" }
            // "abSize" wins over "size"; with neither the size is 0, which switches off the
            // extracted-size check in both install paths. getLong throws when "abSize" is present
            // but not numeric.
            val abSize = if (o.has("abSize")) o.getLong("abSize") else o.optLong("size", 0L)
            // Without "totalSize" the total equals abSize; the install paths further replace a
            // non-positive total with the extracted file length.
            val totalSize = if (o.has("totalSize")) o.getLong("totalSize") else abSize
            // Only a 32-character md5_full is compared with the MD5 of the extracted file; any
            // other length, blank included, skips the checksum check.
            val md5Full = (o.optString("md5_full").ifBlank { o.optString("") })
            val md5 = (o.optString("").ifBlank { md5Full })
            // The upstream hash this bundle was built against; fastVerifyAndReapplyIfNeeded skips
            // a cached bundle when the live hot list carries a different non-empty hash. Blank
            // here means the install paths take the base hot list's hash instead.
            val baseHash = (o.optString("base_hash").ifBlank { o.optString("upstream_hash") })
            // An explicit "meta" value wins; otherwise names ending in ".bin" get flag 1 and all
            // others 0. Bit 1 changes how resolveEffectivePersMd5 picks the index md5, and a
            // non-zero flag is copied into the persistent entry.
            val metaFlag = if (o.has("meta")) o.optInt("meta", 0) else if (name.endsWith(".bin")) 1 else 0
            // Absent, JSON null and blank "pid" all become null, so the install paths fall back to
            // the pid of the hot list entry.
            val pid = if (o.has("pid") && !o.isNull("pid")) o.optString("pid").ifBlank { null } else null
            val cid = if (o.has("") && !o.isNull("")) o.optInt("") else null
            val cat = if (o.has("") && !o.isNull("")) o.optInt("") else null
            // base_md5, base_abSize and critical_schema default to empty, 0 and false when
            // missing.
            val baseMd5 = o.optString("base_md5", "")
            val baseAbSize = o.optLong("base_abSize", 0L)
            val criticalSchema = o.optBoolean("critical_schema", false)
            bundles += PatchBundleEntry(
                name,
                zipPath,
                md5,
                md5Full,
                abSize,
                totalSize,
                baseHash,
                baseMd5,
                baseAbSize,
                metaFlag,
                pid,
                cid,
                cat,
                criticalSchema,
            )
        }
        // "idx_patch" may be a plain path string or an object carrying "zip_path"; blank, null or
        // any other type yields null, and the install paths then leave the manifest index file
        // alone.
        val idxPatchPath = if (root.has("idx_patch") && !root.isNull("idx_patch")) {
            when (val idx = root.opt("idx_patch")) {
                is String -> idx.takeIf { it.isNotBlank() }
                is JSONObject -> idx.optString("zip_path").takeIf { it.isNotBlank() }
                else -> null
            }
        } else null
        val packType = root.optString("pack_type", "text")
        // Text packs default to 10 and voice packs to 20. Archives install in ascending priority,
        // and an incoming bundle is skipped when a retained record of the same name has a higher
        // priority, so a voice bundle at 20 outranks a text bundle at 10 of the same name.
        val defaultPriority = if (packType.equals("voice", ignoreCase = true)) 20 else 10
        // Remaining fields take fixed defaults: schema 1, version "0.40", empty base version and
        // manifest names, and zero voices.
        return PatchMeta(
            schemaVersion = root.optInt("schema_version", 1),
            gameId = root.optString("game_id", "arknights"),
            packageName = packageName,
            packType = packType,
            loadPriority = root.optInt("load_priority", defaultPriority),
            version = root.optString("version", "0.40"),
            baseVersionId = root.optString("base_version_id", ""),
            baseManifestName = root.optString("base_manifest_name", ""),
            voicesCount = root.optInt("voices_count", 0),
            summary = root.optString("summary", ""),
            bundles = bundles,
            idxPatchZipPath = idxPatchPath,
        )
    }

    /**
     * Returns null both when the state file is missing and when it cannot be parsed, so callers
     * cannot tell a corrupt state from a game that was never patched.
     */
    fun readOverlayState(backend: GameFileBackend): OverlayState? {
        val bytes = backend.readBytes(OVERLAY_STATE_REL) ?: return null
        return parseOverlayStateJson(String(bytes, Charsets.UTF_8))
    }

    /**
     * Парсит cached OverlayState JSON. Отсутствующие поля pack_type/load_priority/
     * had_clean_orig подставляются дефолтами; при ошибке разбора возвращает null.
     */
    fun parseOverlayStateJson(jsonStr: String): OverlayState? = runCatching {
        // Inside runCatching: one record lacking "name" or "abSize", or a non-object value under
        // "bundles", makes the whole state null instead of dropping only that record.
        val root = JSONObject(jsonStr)
        // The LinkedHashSet keeps the array's order and collapses duplicate pack names to one.
        val packs = root.optJSONArray("installed_packs") ?: JSONArray()
        val installedPacks = LinkedHashSet<String>()
        for (i in 0 until packs.length()) installedPacks.add(packs.getString(i))
        val bundlesObj = root.optJSONObject("bundles") ?: JSONObject()
        val bundles = LinkedHashMap<String, OverlayBundleRecord>()
        // Map keys come from the JSON object's keys while each record's name is read from its own
        // "name" field; serializeOverlayState writes both, and the install paths key new records
        // by name.
        for (key in bundlesObj.keys()) {
            val o = bundlesObj.getJSONObject(key)
            // totalSize falls back to abSize, the load priority to the pack type default (20
            // voice, 10 text), and an empty pid becomes null.
            bundles[key] = OverlayBundleRecord(
                name = o.getString("name"),
                md5 = o.getString(""),
                md5Full = o.optString("md5_full", o.getString("")),
                abSize = o.getLong("abSize"),
                totalSize = o.optLong("totalSize", o.getLong("abSize")),
                baseHash = o.optString("base_hash", ""),
                metaFlag = o.optInt("meta", 0),
                pid = o.optString("pid", "").takeIf { it.isNotEmpty() },
                cid = if (o.has("")) o.getInt("") else null,
                cat = if (o.has("")) o.getInt("") else null,
                packType = o.optString("pack_type", "text"),
                loadPriority = o.optInt(
                    "load_priority",
                    if (o.optString("pack_type", "text") == "voice") 20 else 10,
                ),
                // Без поля запись считается имеющей чистый оригинал (true).
                hadCleanOriginalInPers = o.optBoolean("had_clean_orig", true),
            )
        }
        // A missing pers_size_after_patch becomes -1 and a missing patched_version_id becomes
        // empty, which fastVerifyAndReapplyIfNeeded never accepts as a valid patch because the
        // live versionId must be non-empty and equal.
        OverlayState(
            modVersion = root.optString("mod_version", "0.40"),
            voicesCount = root.optInt("voices_count", 0),
            installedPacks = installedPacks,
            patchedVersionId = root.optString("patched_version_id", ""),
            persSizeAfterPatch = root.optLong("pers_size_after_patch", -1L),
            updatedAtEpochSec = root.optLong("updated_at", 0L),
            skippedUpstreamChangedCount = root.optInt("skipped_upstream_changed", 0),
            bundles = bundles,
        )
    }.getOrNull()

    /**
     * Сериализует OverlayState в json-bytes. Обратное к parseOverlayStateJson.
     */
    fun serializeOverlayState(state: OverlayState): ByteArray {
        // Writes the same keys parseOverlayStateJson reads, so a state round-trips through the
        // state file; pid, cid and cat are left out when null and read back as null.
        val root = JSONObject().apply {
            put("mod_version", state.modVersion)
            put("voices_count", state.voicesCount)
            put("installed_packs", JSONArray(state.installedPacks.toList()))
            put("patched_version_id", state.patchedVersionId)
            put("pers_size_after_patch", state.persSizeAfterPatch)
            put("updated_at", state.updatedAtEpochSec)
            put("skipped_upstream_changed", state.skippedUpstreamChangedCount)
            put("bundles", JSONObject().apply {
                // Map keys become the JSON keys, in the LinkedHashMap's order.
                state.bundles.forEach { (key, record) ->
                    put(key, JSONObject().apply {
                        put("name", record.name)
                        put("", record.md5)
                        put("md5_full", record.md5Full)
                        put("abSize", record.abSize)
                        put("totalSize", record.totalSize)
                        put("base_hash", record.baseHash)
                        put("meta", record.metaFlag)
                        record.pid?.let { put("pid", it) }
                        record.cid?.let { put("", it) }
                        record.cat?.let { put("", it) }
                        put("pack_type", record.packType)
                        put("load_priority", record.loadPriority)
                        put("had_clean_orig", record.hadCleanOriginalInPers)
                    })
                }
            })
        }
        // Indented with two spaces; the batched path's script copies these exact bytes into the
        // game tree.
        return root.toString(2).toByteArray(Charsets.UTF_8)
    }

    /**
     * Resolves each archive's pack type and priority before installing. The file name gives a
     * first guess ("voice" anywhere, ignoring case, means voice at 20, else text at 10), and
     * embedded metadata overrides it; an unreadable archive or bad JSON keeps the guess.
     * "Voice_pack.zip" without metadata and "ru.zip" with load_priority 5 sort as ru.zip (5), then
     * Voice_pack.zip (20).
     */
    private fun sortZipsByLoadPriority(zipFiles: List<File>): List<PreparedZipSpec> {
        val specs = zipFiles.map { file ->
            var packType = if (file.name.contains("voice", ignoreCase = true)) "voice" else "text"
            var priority = if (packType == "voice") 20 else 10
            try {
                ZipFile(file).use { z ->
                    val entry = z.getEntry(META_FILE_NAME)
                        ?: z.entries().asSequence().firstOrNull { it.name.endsWith("/$META_FILE_NAME") }
                    if (entry != null) {
                        val text = z.getInputStream(entry).use { String(it.readBytes(), Charsets.UTF_8) }
                        val meta = parsePatchMeta(text)
                        packType = meta.packType
                        priority = meta.loadPriority
                    }
                }
            } catch (_: Throwable) { /* fallback guess выше */ }
            PreparedZipSpec(file, packType, priority)
        }
        // sortedBy is stable, so archives with equal priority keep the caller's order, and the
        // later one wins on shared bundle names.
        return specs.sortedBy { it.loadPriority }
    }

    /**
     * Устанавливает несколько zip-архивов (text + voice паки).
     *
     * Архивы сортируются по loadPriority, затем установка идёт через
     * [BatchStageCapableBackend], если backend его поддерживает, иначе —
     * через стандартный путь с временной директорией.
     *
     * @param tempWorkDir Временная директория; используется только в стандартном пути.
     * @param onProgress  Колбек прогресса: этап и процент.
     */
    fun installPackages(
        backend: GameFileBackend,
        zipFiles: List<File>,
        tempWorkDir: File,
        onProgress: ((stage: String, percent: Int) -> Unit)? = null,
        retainPackTypes: Set<String>? = null,
    ): OverlayState {
        // Throws IllegalArgumentException before any file is read or written.
        require(zipFiles.isNotEmpty()) { "Список пакетов для установки пуст" }

        // Сортировка по loadPriority — text (10) раньше voice (20).
        val sortedZips = sortZipsByLoadPriority(zipFiles)

        // Backends implementing BatchStageCapableBackend take the script-based path; tempWorkDir
        // is then never touched.
        return if (backend is BatchStageCapableBackend) {
            installPackagesBatched(backend, sortedZips, onProgress, retainPackTypes)
        } else {
            installPackagesStandard(backend, sortedZips, tempWorkDir, onProgress, retainPackTypes)
        }
    }

    /**
     * Выбирает более свежую версию между двумя строковыми представлениями.
     * Сравнивает поэлементно числовые части (нецифровые символы отбрасываются,
     * пустая или отсутствующая часть считается 0). Пустая строка уступает другой.
     */
    private fun pickHigherVersion(vA: String, vB: String): String {
        // In the install loops the accumulator starts blank unless cached records were retained,
        // so the first archive's version is taken as is and later archives only replace it with a
        // higher one.
        if (vA.isBlank()) return vB
        if (vB.isBlank()) return vA
        val a = versionParts(vA)
        val b = versionParts(vB)
        val n = maxOf(a.size, b.size)
        for (i in 0 until n) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            if (y != x) return if (y > x) vB else vA
        }
        return vB // при равенстве — вторая
    }

    /**
     * Drops anything after the first '-', keeps only the digits of each part and turns an empty or
     * overflowing part into 0, so a suffix after '-' never affects the comparison.
     */
    private fun versionParts(v: String): List<Int> =
        v.trim().removePrefix("").removePrefix("")
            .substringBefore('-').split(*charArrayOf()).map { part ->
                part.filter { it.isDigit() }.toIntOrNull() ?: 0
            }

    /**
     * Installs through one local stage directory: stages the game's index files and saved state
     * into "in", extracts, verifies and merges into "out", then builds one POSIX script that backs
     * up originals and installs bundles, meta files, indexes and state. All copies into the game
     * tree are script commands, and the script runs only after every archive was extracted and
     * verified, so a bad archive throws before any of them execute. The stage directory is deleted
     * in finally.
     */
    private fun installPackagesBatched(
        backend: BatchStageCapableBackend,
        sortedZips: List<PreparedZipSpec>,
        onProgress: ((status: String, percent: Int) -> Unit)?,
        retainPackTypes: Set<String>? = null
    ): OverlayState {
        val batchRoot = backend.createFreshLocalStageDir("install")
        try {
            // "in" receives staged copies of game files, "out" holds the merged indexes, state and
            // meta files, and "out/Bundles" mirrors the game's Bundles layout for extracted
            // bundles.
            val inDir = File(batchRoot, "in").apply { mkdirs() }
            val outDir = File(batchRoot, "out").apply { mkdirs() }
            val bundlesOutDir = File(outDir, "Bundles").apply { mkdirs() }

            onProgress?.invoke("Чтение индексов игры Arknights...", 5)
            val cacheRel = "zedi_backup/cached_overlay/zedi_overlay_state.json"
            val cleanOriginalsBackupRel = "zedi_backup/clean_originals/backup_origin.json"
            val cleanOriginalsPersRel = "zedi_backup/clean_originals/persistent_res_list.json"
            val cleanOriginalsHotRel = "zedi_backup/clean_originals/hot_update_list.json"
            // The returned map only has entries for files that were staged; the two index files
            // are required below, while the cached state and the three clean backup files are
            // optional.
            val staged = backend.stageGameFilesToLocalDir(
                relPaths = listOf(
                    "Bundles/persistent_res_list.json",
                    "Bundles/hot_update_list.json",
                    cacheRel,
                    cleanOriginalsBackupRel,
                    cleanOriginalsPersRel,
                    cleanOriginalsHotRel
                ),
                localDestDir = inDir
            )
            val persOriginal = staged["Bundles/persistent_res_list.json"]?.readBytes()
                ?: throw IOException("Не найден Bundles/persistent_res_list.json. Запустите игру хотя бы один раз и дождитесь загрузки данных.")
            val hotOriginal = staged["Bundles/hot_update_list.json"]?.readBytes()
                ?: throw IOException("Не найден Bundles/hot_update_list.json в папке игры.")
            // A missing or unparsable state makes this a fresh install: nothing is retained, no
            // bundle counts as removed, and the clean index backups are rewritten.
            val cacheState = staged[cacheRel]?.let { parseOverlayStateJson(String(it.readBytes(), Charsets.UTF_8)) }
            // Empty when the backup metadata is missing or malformed, which rules out the clean
            // base below.
            val cleanVersion = staged[cleanOriginalsBackupRel]?.let {
                runCatching { JSONObject(String(it.readBytes(), Charsets.UTF_8)).optString("versionId", "") }.getOrDefault("")
            }.orEmpty()
            // Taken from the live hot list, not the clean copy, and saved as patchedVersionId;
            // JSONObject throws if the live hot list is not valid JSON.
            val incomingVersion = JSONObject(String(hotOriginal, Charsets.UTF_8)).optString("versionId", "")
            val cleanPers = staged[cleanOriginalsPersRel]?.readBytes()
            val cleanHot = staged[cleanOriginalsHotRel]?.readBytes()
            // Start from the clean index backups when they belong to the game's current version
            val useClean =
                cacheState != null &&
                    incomingVersion.isNotEmpty() &&
                    cacheState.patchedVersionId == incomingVersion &&
                    cleanVersion == incomingVersion &&
                    cleanPers != null &&
                    cleanHot != null
            // Without a usable clean pair the base is the live index files, which may still hold
            // this mod's earlier edits; entries the mod added are therefore pruned again further
            // down.
            val sourcePers = if (useClean) cleanPers!! else persOriginal
            val sourceHot = if (useClean) cleanHot!! else hotOriginal

            val persObject = JSONObject(String(sourcePers, Charsets.UTF_8))
            val hotObject = JSONObject(String(sourceHot, Charsets.UTF_8))
            // Blank when neither index names a manifest, which disables both the idx patch and the
            // manifest backup in the script.
            val manifestName = persObject.optString("manifestName").ifBlank { hotObject.optString("manifestName", "") }
            // getJSONArray throws when "abInfos" is missing, ending the install before any script
            // is built.
            val persArr = persObject.getJSONArray("abInfos")
            val hotArr = hotObject.getJSONArray("abInfos")

            // Names in the chosen base; they decide hadCleanOriginalInPers for bundles the saved
            // state does not know yet.
            val originalBundleNames = HashSet<String>(persArr.length() * 2)
            // Shared with applyRecordToManifestArrays, which adds the index of each entry it
            // appends, so a later record of the same name updates that entry instead of appending
            // a second one.
            val persIndexByName = HashMap<String, Int>(persArr.length() * 2)
            for (i in 0 until persArr.length()) {
                val o = persArr.getJSONObject(i)
                val name = o.getString("name")
                originalBundleNames.add(name)
                persIndexByName[name] = i
            }
            // Holds the JSONObject instances stored inside hotArr, so edits made through this map
            // end up in hotObject when it is serialized.
            val hotByName = HashMap<String, JSONObject>(hotArr.length() * 2)
            for (i in 0 until hotArr.length()) {
                val h = hotArr.getJSONObject(i)
                hotByName[h.getString("name")] = h
            }

            val incomingPackTypes = sortedZips.map { it.packType }.toSet()
            val recordsFromCache = linkedMapOf<String, OverlayBundleRecord>()
            // A cached record survives only when its pack type is in retainPackTypes (null keeps
            // every type) and no incoming archive has that pack type. With saved text and voice
            // records, retainPackTypes null and only a text archive incoming, the voice records
            // stay and the text ones are dropped.
            cacheState?.bundles?.forEach { (name, old) ->
                val keptByRequest = retainPackTypes == null || retainPackTypes.contains(old.packType)
                val replacedByIncoming = old.packType in incomingPackTypes
                if (keptByRequest && !replacedByIncoming) {
                    recordsFromCache[name] = old
                }
            }

            val appliedBundles = linkedMapOf<String, OverlayBundleRecord>()
            // Reapplied in ascending priority so that, where two retained records touch one index
            // entry, the higher-priority one is written last.
            recordsFromCache.values.sortedBy { it.loadPriority }.forEach { rec ->
                appliedBundles[rec.name] = rec
                applyRecordToManifestArrays(rec, persArr, persIndexByName, hotByName)
            }

            val seenPackTypes = linkedSetOf<String>()
            recordsFromCache.values.forEach { seenPackTypes.add(it.packType) }
            // The saved mod version survives only when some record was retained, and the saved
            // voice count only when voice records were retained and no voice archive is incoming;
            // otherwise they start from blank and 0.
            var finalModVersion = if (recordsFromCache.isNotEmpty()) cacheState?.modVersion.orEmpty() else ""
            var finalVoicesCount = if ("voice" in seenPackTypes && "voice" !in incomingPackTypes) {
                cacheState?.voicesCount ?: 0
            } else {
                0
            }

            val incomingBundleNames = linkedSetOf<String>()
            val extractedFiles = mutableListOf<String>()
            var lastPatchedBundleName: String? = null

            sortedZips.forEachIndexed { zi, spec ->
                val zipFile = spec.file
                ZipFile(zipFile).use { zf ->
                    val metaEntry = zf.getEntry("zedi_android_patch_meta.json")
                        ?: zf.entries().asSequence().firstOrNull { it.name.endsWith("/zedi_android_patch_meta.json") }
                    val meta = if (metaEntry != null) {
                        val metaJson = zf.getInputStream(metaEntry).use { stream -> stream.readBytes().toString(Charsets.UTF_8) }
                        parsePatchMeta(metaJson)
                    } else {
                        synthesizeFallbackMetaFromZip(zf, zipFile.name)
                    }
                    // One meta file per pack type: two archives of the same type write the same
                    // meta_<type>.json and the last one wins. Archives without metadata get a
                    // minimal JSON with only pack_type and version.
                    val metaOutName = "meta_${meta.packType}.json"
                    val metaFile = File(outDir, metaOutName)
                    val metaBytes = metaEntry?.let { entry ->
                        zf.getInputStream(entry).use { stream -> stream.readBytes() }
                    } ?: JSONObject().put("pack_type", meta.packType).put("version", meta.version).toString(2).toByteArray(Charsets.UTF_8)
                    metaFile.writeBytes(metaBytes)
                    extractedFiles.add(metaOutName)
                    seenPackTypes.add(meta.packType)
                    finalModVersion = pickHigherVersion(finalModVersion, meta.version)
                    // A voice archive, or any archive declaring voices, replaces the count; a text
                    // archive with 0 voices leaves the value from earlier archives.
                    if (meta.packType.equals("voice", ignoreCase = true) || meta.voicesCount > 0) {
                        finalVoicesCount = meta.voicesCount
                    }

                    // stepsPerZip uses the current archive's bundle count for every archive, so
                    // the percent is an estimate clamped to 10..85. With two archives and 4
                    // bundles in the second, its second bundle gives overallStep 6 of 8 and 10 +
                    // 6*75/8 = 66.
                    val stepsPerZip = meta.bundles.size.coerceAtLeast(1)
                    meta.bundles.forEachIndexed { bi, bmeta ->
                        val overallStep = (zi * stepsPerZip) + bi + 1
                        val totalOverall = sortedZips.size * stepsPerZip
                        onProgress?.invoke("Распаковка (${bi + 1}/${meta.bundles.size}): ${bmeta.name.substringAfterLast('/')}...", 10 + (overallStep * 75 / totalOverall).coerceIn(0, 75))

                        // Only retained records of another pack type can be here, since same-type
                        // records were dropped above; a retained voice bundle at 20 keeps its
                        // place when a text archive at 10 carries the same name.
                        recordsFromCache[bmeta.name]?.let { existing ->
                            if (existing.loadPriority > meta.loadPriority) return@forEachIndexed
                        }

                        // Looked up by zip_path, then "Bundles/<name>", then the bare name; a
                        // bundle listed in the metadata but absent from the archive aborts the
                        // whole install.
                        val entry = zf.getEntry(bmeta.zipPath)
                            ?: zf.getEntry("Bundles/${bmeta.name}")
                            ?: zf.getEntry(bmeta.name)
                            ?: throw IOException("В архиве ${zipFile.name} отсутствует файл ${bmeta.name}")

                        // The saved record's flag wins over membership in the base index, so a
                        // bundle the mod first added stays marked as added even when a live base
                        // already lists it from an earlier install.
                        val existedInOriginalPers = cacheState?.bundles?.get(bmeta.name)?.hadCleanOriginalInPers
                            ?: originalBundleNames.contains(bmeta.name)

                        // Rejects names that resolve outside out/Bundles, such as "../x", before
                        // anything is extracted.
                        val dst = resolveInsideDir(bundlesOutDir, bmeta.name)
                        dst.parentFile?.mkdirs()
                        zf.getInputStream(entry).use { zis ->
                            dst.outputStream().use { fos ->
                                zis.copyTo(fos, 65536)
                            }
                        }
                        val actualSize = dst.length()
                        val actualMd5Full = computeFileMd5Hex(dst)

                        // abSize 0 skips the size check and an md5_full that is not 32 characters
                        // skips the checksum; the MD5 comparison ignores letter case.
                        if (bmeta.abSize > 0 && actualSize != bmeta.abSize) {
                            throw IOException("Несовпадение размера ${bmeta.name}: ожидалось ${bmeta.abSize}, получено $actualSize")
                        }
                        if (bmeta.md5Full.length == 32 && !actualMd5Full.equals(bmeta.md5Full, ignoreCase = true)) {
                            throw IOException("Ошибка контрольной суммы MD5 для ${bmeta.name}")
                        }

                        val hotExisting = hotByName[bmeta.name]
                        // A blank base hash in the metadata is replaced by the hash the base hot
                        // list has for this bundle, which is what fastVerifyAndReapplyIfNeeded
                        // later compares with the live list.
                        val baseHash = bmeta.baseHash.ifBlank { hotExisting?.optString("hash", "").orEmpty() }
                        val effMd5 = resolveEffectivePersMd5(bmeta.md5, actualMd5Full, bmeta.metaFlag, hotExisting)
                        // The record's abSize and md5Full always come from the extracted file,
                        // while totalSize, pid, cid and cat come from the metadata first and the
                        // hot list entry second.
                        val totalSize = if (bmeta.totalSize > 0) bmeta.totalSize else actualSize
                        val pid = bmeta.pid ?: hotExisting?.optString("pid", "")?.takeIf { it.isNotEmpty() }
                        val cid = bmeta.cid ?: hotExisting?.takeIf { it.has("cid") }?.optInt("cid")
                        val cat = bmeta.cat ?: hotExisting?.takeIf { it.has("cat") }?.optInt("cat")

                        val applied = OverlayBundleRecord(
                            name = bmeta.name,
                            md5 = effMd5,
                            md5Full = actualMd5Full,
                            abSize = actualSize,
                            totalSize = totalSize,
                            baseHash = baseHash,
                            metaFlag = bmeta.metaFlag,
                            pid = pid,
                            cid = cid,
                            cat = cat,
                            packType = meta.packType,
                            loadPriority = meta.loadPriority,
                            hadCleanOriginalInPers = existedInOriginalPers
                        )

                        // A later archive with the same bundle name overwrites this entry and
                        // re-applies it to the index arrays, so the last archive in sort order
                        // wins.
                        appliedBundles[bmeta.name] = applied
                        incomingBundleNames.add(bmeta.name)
                        applyRecordToManifestArrays(applied, persArr, persIndexByName, hotByName)
                    }

                    // The patched manifest index is written as out/Bundles/<manifestName>; only
                    // its hot list entry gets the new MD5 and size, and lastPatchedBundleName
                    // makes the script install it after the bundles. When several archives carry
                    // one, the last archive's file is used.
                    if (!meta.idxPatchZipPath.isNullOrBlank() && manifestName.isNotBlank()) {
                        val idxEntry = zf.getEntry(meta.idxPatchZipPath)
                        if (idxEntry != null) {
                            val idxOut = File(bundlesOutDir, manifestName)
                            idxOut.parentFile?.mkdirs()
                            zf.getInputStream(idxEntry).use { zis ->
                                idxOut.outputStream().use { fos ->
                                    zis.copyTo(fos, 65536)
                                }
                            }
                            val idxActualSize = idxOut.length()
                            val idxActualMd5 = computeFileMd5Hex(idxOut)
                            hotByName[manifestName]?.let { hotEntry ->
                                hotEntry.put("md5", idxActualMd5)
                                hotEntry.put("abSize", idxActualSize)
                            }
                            lastPatchedBundleName = manifestName
                        }
                    }
                }
            }

            // Reached only when neither retained state nor any archive supplied a non-blank
            // version.
            if (finalModVersion.isBlank()) {
                finalModVersion = "0.41"
            }

            // Saved records absent from the result, whether not retained or not shipped again; the
            // script restores or deletes their files below.
            val removedBundles = cacheState?.bundles?.values?.filter { it.name !in appliedBundles.keys } ?: emptyList()
            // With a live base, entries the mod added for dropped bundles are removed from the
            // persistent list; with a clean base this step is skipped, and entries that existed
            // originally stay either way.
            if (!useClean && removedBundles.isNotEmpty()) {
                val dropNames = removedBundles.filter { !it.hadCleanOriginalInPers }.map { it.name }.toSet()
                if (dropNames.isNotEmpty()) {
                    removeNamesFromJsonArrayInPlace(persArr, dropNames)
                }
            }

            onProgress?.invoke("Применение пакетов в папку Arknights...", 90)
            // Its byte length is saved as persSizeAfterPatch and compared by
            // fastVerifyAndReapplyIfNeeded with the live file size, so the script has to install
            // exactly these bytes.
            val newPersBytes = persObject.toString().toByteArray(Charsets.UTF_8)
            val newHotBytes = hotObject.toString().toByteArray(Charsets.UTF_8)

            // skippedUpstreamChangedCount restarts at 0 on every install.
            val newCacheState = OverlayState(
                modVersion = finalModVersion,
                voicesCount = finalVoicesCount,
                installedPacks = seenPackTypes,
                patchedVersionId = incomingVersion,
                persSizeAfterPatch = newPersBytes.size.toLong(),
                updatedAtEpochSec = System.currentTimeMillis() / 1000,
                skippedUpstreamChangedCount = 0,
                bundles = appliedBundles
            )
            val persOutFile = File(outDir, "persistent_res_list.json").also { it.writeBytes(newPersBytes) }
            val hotOutFile = File(outDir, "hot_update_list.json").also { it.writeBytes(newHotBytes) }
            val cacheFile = File(outDir, "zedi_overlay_state.json").also {
                it.writeBytes(serializeOverlayState(newCacheState))
            }

            // Also true when there is no saved state, because null never equals the version
            // string; a first install therefore always rewrites the clean index backups.
            val versionChangedForCleanBackup = cacheState?.patchedVersionId != incomingVersion
            val cleanBackupMetaFile = File(outDir, "backup_origin.json")
            cleanBackupMetaFile.writeBytes(
                JSONObject()
                    .put("versionId", incomingVersion)
                    .put("manifestName", manifestName)
                    .toString(2)
                    .toByteArray(Charsets.UTF_8)
            )

            val targetAbs = backend.targetRootAbsPath.replace('\\', '/').trimEnd('/')
            val cleanDirAbs = "$targetAbs/zedi_backup/clean_originals"
            val cachedDirAbs = "$targetAbs/zedi_backup/cached_overlay"
            val sb = StringBuilder(16 * 1024)
            sb.append("set -e\n")
            sb.append("mkdir -p ").append(shellQuote(cleanDirAbs)).append(' ').append(shellQuote(cachedDirAbs)).append('\n')

            // Same version: the live index files are backed up only when no clean copy exists yet;
            // new version or first install: they are overwritten. These copies run before the new
            // indexes are moved in at the end of the script, so they capture the indexes as found
            // when the script starts.
            if (!versionChangedForCleanBackup) {
                sb.append("if [ ! -f ").append(shellQuote("$cleanDirAbs/persistent_res_list.json")).append(" ]; then\n")
                sb.append("  cp -f ").append(shellQuote("$targetAbs/Bundles/persistent_res_list.json")).append(' ').append(shellQuote("$cleanDirAbs/persistent_res_list.json")).append('\n')
                sb.append("  cp -f ").append(shellQuote("$targetAbs/Bundles/hot_update_list.json")).append(' ').append(shellQuote("$cleanDirAbs/hot_update_list.json")).append('\n')
                sb.append("  cp -f ").append(shellQuote(cleanBackupMetaFile.localPath())).append(' ').append(shellQuote("$cleanDirAbs/backup_origin.json")).append('\n')
                sb.append("fi\n")
            } else {
                sb.append("cp -f ").append(shellQuote("$targetAbs/Bundles/persistent_res_list.json")).append(' ').append(shellQuote("$cleanDirAbs/persistent_res_list.json")).append('\n')
                sb.append("cp -f ").append(shellQuote("$targetAbs/Bundles/hot_update_list.json")).append(' ').append(shellQuote("$cleanDirAbs/hot_update_list.json")).append('\n')
                sb.append("cp -f ").append(shellQuote(cleanBackupMetaFile.localPath())).append(' ').append(shellQuote("$cleanDirAbs/backup_origin.json")).append('\n')
            }

            // The manifest index is backed up once and only when the game has it; an idx patch
            // further down overwrites the live copy.
            if (manifestName.isNotBlank()) {
                sb.append("if [ ! -f ").append(shellQuote("$cleanDirAbs/$manifestName")).append(" ] && [ -f ").append(shellQuote("$targetAbs/Bundles/$manifestName")).append(" ]; then\n")
                sb.append("  cp -f ").append(shellQuote("$targetAbs/Bundles/$manifestName")).append(' ').append(shellQuote("$cleanDirAbs/$manifestName")).append('\n')
                sb.append("fi\n")
            }

            // For each dropped record: its cached copy is removed, a clean original is put back
            // and its backup deleted when one exists; without one, a bundle the mod added is
            // deleted while an original bundle is left as it is.
            removedBundles.forEach { rec ->
                val tgt = "$targetAbs/Bundles/${rec.name}"
                val cached = "$cachedDirAbs/Bundles/${rec.name}"
                val clean = "$cleanDirAbs/Bundles/${rec.name}"
                sb.append("rm -f ").append(shellQuote(cached)).append('\n')
                sb.append("if [ -f ").append(shellQuote(clean)).append(" ]; then\n")
                sb.append("  mkdir -p ").append(shellQuote(tgt.substringBeforeLast('/'))).append(" && cp -f ").append(shellQuote(clean)).append(' ').append(shellQuote(tgt)).append(" && rm -f ").append(shellQuote(clean)).append('\n')
                if (!rec.hadCleanOriginalInPers) {
                    sb.append("else\n")
                    sb.append("  rm -f ").append(shellQuote(tgt)).append('\n')
                }
                sb.append("fi\n")
            }

            // Meta files of pack types no longer installed are removed from the cache.
            listOf("text", "voice").forEach { pt ->
                if (pt !in seenPackTypes) {
                    sb.append("rm -f ").append(shellQuote("$cachedDirAbs/meta_$pt.json")).append('\n')
                }
            }

            // The first time an originally present bundle is replaced, the live file is copied to
            // clean_originals; an existing backup is never overwritten. The new file then goes
            // stage to cached_overlay to game.
            incomingBundleNames.forEach { name ->
                val applied = appliedBundles[name] ?: return@forEach
                val srcStage = File(bundlesOutDir, name).localPath()
                val tgt = "$targetAbs/Bundles/$name"
                val cached = "$cachedDirAbs/Bundles/$name"
                val clean = "$cleanDirAbs/Bundles/$name"

                if (applied.hadCleanOriginalInPers) {
                    sb.append("if [ ! -f ").append(shellQuote(clean)).append(" ] && [ -f ").append(shellQuote(tgt)).append(" ]; then\n")
                    sb.append("  mkdir -p ").append(shellQuote(clean.substringBeforeLast('/'))).append('\n')
                    sb.append("  cp -f ").append(shellQuote(tgt)).append(' ').append(shellQuote(clean)).append('\n')
                    sb.append("fi\n")
                }
                sb.append("mkdir -p ").append(shellQuote(cached.substringBeforeLast('/'))).append(' ').append(shellQuote(tgt.substringBeforeLast('/'))).append('\n')
                sb.append("cp -f ").append(shellQuote(srcStage)).append(' ').append(shellQuote(cached)).append('\n')
                sb.append("cp -f ").append(shellQuote(cached)).append(' ').append(shellQuote(tgt)).append(" && rm -f ").append(shellQuote(srcStage)).append('\n')
            }

            // Installed after the bundles, through its cached copy like them.
            if (lastPatchedBundleName != null) {
                val manifestBundle = File(bundlesOutDir, lastPatchedBundleName!!).localPath()
                val tgt = "$targetAbs/Bundles/$lastPatchedBundleName"
                val cached = "$cachedDirAbs/Bundles/$lastPatchedBundleName"
                sb.append("mkdir -p ").append(shellQuote(cached.substringBeforeLast('/'))).append('\n')
                sb.append("cp -f ").append(shellQuote(manifestBundle)).append(' ').append(shellQuote(cached)).append('\n')
                sb.append("cp -f ").append(shellQuote(cached)).append(' ').append(shellQuote(tgt)).append(" && rm -f ").append(shellQuote(manifestBundle)).append('\n')
            }

            // Copies each meta_<type>.json into cached_overlay, where later installs remove those
            // of pack types that are gone.
            extractedFiles.forEach { fname ->
                val stageMeta = File(outDir, fname).localPath()
                sb.append("cp -f ").append(shellQuote(stageMeta)).append(' ').append(shellQuote("$cachedDirAbs/$fname")).append('\n')
            }

            // The index files and then the state file go in last, each through a .zedi_tmp copy
            // and a rename, so a failure that stops the script earlier leaves the old indexes and
            // old state together.
            sb.append("cp -f ").append(shellQuote(persOutFile.localPath())).append(' ').append(shellQuote("$targetAbs/Bundles/persistent_res_list.json.zedi_tmp")).append(" && mv -f ").append(shellQuote("$targetAbs/Bundles/persistent_res_list.json.zedi_tmp")).append(' ').append(shellQuote("$targetAbs/Bundles/persistent_res_list.json")).append('\n')
            sb.append("cp -f ").append(shellQuote(hotOutFile.localPath())).append(' ').append(shellQuote("$targetAbs/Bundles/hot_update_list.json.zedi_tmp")).append(" && mv -f ").append(shellQuote("$targetAbs/Bundles/hot_update_list.json.zedi_tmp")).append(' ').append(shellQuote("$targetAbs/Bundles/hot_update_list.json")).append('\n')
            sb.append("cp -f ").append(shellQuote(cacheFile.localPath())).append(' ').append(shellQuote("$targetAbs/$cacheRel.zedi_tmp")).append(" && mv -f ").append(shellQuote("$targetAbs/$cacheRel.zedi_tmp")).append(' ').append(shellQuote("$targetAbs/$cacheRel")).append('\n')
            // Reached only if set -e did not stop the script on an earlier command.
            sb.append("echo ZEDI_BATCH_APPLY_OK\n")

            // Allows up to 150 seconds for the whole script.
            backend.executeBatchPosixScript(sb.toString(), batchRoot, timeoutSec = 150L)
            onProgress?.invoke("Русификатор успешно установлен!", 100)
            // The same state the script just wrote into cached_overlay.
            return newCacheState
        } finally {
            try {
                // Cleanup errors are ignored so they cannot replace the install's own result or
                // exception.
                batchRoot.deleteRecursively()
            } catch (_: Throwable) {}
        }
    }

    /**
     * Canonicalizes both paths and requires the result to lie strictly below base. With base
     * /s/out/Bundles, "a/b.dat" resolves to /s/out/Bundles/a/b.dat and passes, "../x" resolves to
     * /s/out/x and throws, and an empty name resolves to base itself and throws too.
     */
    private fun resolveInsideDir(base: File, rel: String): File {
        val baseCanon = base.canonicalFile
        val resolved = File(baseCanon, rel).canonicalFile
        if (!resolved.path.startsWith(baseCanon.path + File.separator)) {
            throw IOException("Недопустимый путь в архиве: $rel")
        }
        return resolved
    }

    /**
     * Forward slashes so stage paths can be put into the POSIX script.
     */
    private fun File.localPath(): String = absolutePath.replace('\\', '/')

    /**
     * Стандартная установка: читает индексы игры, накладывает пакеты из ZIP-архивов,
     * записывает обновлённые списки и сохраняет новое состояние оверлея.
     */
    private fun installPackagesStandard(
        backend: GameFileBackend,
        installZips: List<PreparedZipSpec>,
        tempWorkDir: File,
        progress: ((String, Int) -> Unit)?,
        retainPackTypes: Set<String>?,
    ): OverlayState {
        // Writes reach the game tree file by file during the loop, while the index files and the
        // state are written only at the end; backups, bundles, indexes, state follow the same
        // order as in the batched path.
        tempWorkDir.mkdirs()
        progress?.invoke("Чтение индексов игры Arknights...", 5)

        val persBytes = backend.readBytes("Bundles/persistent_res_list.json")
            ?: throw IOException("Не найден Bundles/persistent_res_list.json. Запустите игру хотя бы один раз и дождитесь загрузки данных.")
        val hotBytes = backend.readBytes("Bundles/hot_update_list.json")
            ?: throw IOException("Не найден Bundles/hot_update_list.json в папке игры.")

        val gameUpstreamVersionId = JSONObject(String(hotBytes, Charsets.UTF_8)).optString("versionId", "")
        val old = readOverlayState(backend)
        // Empty when the backup metadata is missing or unparsable, which disables the clean base.
        val backupVer = backend.readBytes("zedi_backup/clean_originals/backup_origin.json")?.let { b ->
            runCatching { JSONObject(String(b, Charsets.UTF_8)).optString("versionId", "") }.getOrDefault("")
        } ?: ""
        // Clean copies are read only when a saved state exists and the backup was taken for the
        // game's current versionId.
        val cleanPers = if (old != null && backupVer == gameUpstreamVersionId) {
            backend.readBytes("zedi_backup/clean_originals/persistent_res_list.json")
        } else {
            null
        }
        val cleanHot = if (old != null && backupVer == gameUpstreamVersionId) {
            backend.readBytes("zedi_backup/clean_originals/hot_update_list.json")
        } else {
            null
        }

        // Игра уже пропатчена для той же версии и есть чистые копии индексов — накладываем на них.
        val incrementalPatch =
            old != null &&
                gameUpstreamVersionId.isNotEmpty() &&
                old.patchedVersionId == gameUpstreamVersionId &&
                cleanPers != null &&
                cleanHot != null

        val basePers = if (incrementalPatch) cleanPers!! else persBytes
        val baseHot = if (incrementalPatch) cleanHot!! else hotBytes

        val pers = JSONObject(String(basePers, Charsets.UTF_8))
        val hot = JSONObject(String(baseHot, Charsets.UTF_8))

        val manifestIdxName = pers.optString("manifestName").ifBlank {
            hot.optString("manifestName", "")
        }
        // Backs up the live index bytes, not the chosen base, before any bundle is copied; an
        // older backup is replaced when none exists, there is no state or the version changed.
        ensureCleanIndexBackups(
            backend,
            gameUpstreamVersionId,
            manifestIdxName,
            persBytes,
            hotBytes,
            old,
        )

        val persArr = pers.getJSONArray("abInfos")
        val hotArr = hot.getJSONArray("abInfos")

        // Built from the chosen base; decides hadCleanOriginalInPers for bundles the saved state
        // does not know.
        val oldPersistentNames = HashSet<String>()
        val persIndexByName = HashMap<String, Int>()
        for (i in 0 until persArr.length()) {
            val nm = persArr.getJSONObject(i).getString("name")
            oldPersistentNames.add(nm)
            persIndexByName[nm] = i
        }

        val hotByName = HashMap<String, JSONObject>()
        for (i in 0 until hotArr.length()) {
            val o = hotArr.getJSONObject(i)
            hotByName[o.getString("name")] = o
        }

        val installingTypes = installZips.map { it.packType }.toSet()
        // Ранее установленные bundle, которые сохраняются и не перекрываются новыми пакетами
        val bundlesMap = LinkedHashMap<String, OverlayBundleRecord>()
        if (old != null) {
            for ((k, v) in old.bundles) {
                // With retainPackTypes {"voice"} and a text archive incoming, saved text records
                // are dropped as replaced and voice records stay; with {"text"}, saved voice
                // records fall out of scope, become removed bundles and get their originals
                // restored.
                val inScope = retainPackTypes == null || v.packType in retainPackTypes
                val willCover = v.packType in installingTypes
                if (!inScope || willCover) continue
                bundlesMap[k] = v
            }
        }

        val resultBundles = LinkedHashMap<String, OverlayBundleRecord>()
        // Ascending priority, so the higher-priority record is written last where two share an
        // index entry.
        for (rec in bundlesMap.values.sortedBy { it.loadPriority }) {
            resultBundles[rec.name] = rec
            applyRecordToManifestArrays(rec, persArr, persIndexByName, hotByName)
        }

        val installedTypes = LinkedHashSet<String>()
        for (rec in bundlesMap.values) {
            installedTypes.add(rec.packType)
        }
        // Same carry-over rules as the batched path: the saved version survives only with retained
        // records, the voice count only when voice records are kept and no voice archive is
        // incoming.
        var modVersion = if (bundlesMap.isNotEmpty() && old != null) old.modVersion else ""
        var voicesCount =
            if ("voice" in installedTypes && "voice" !in installingTypes && old != null) old.voicesCount else 0
        val zipCount = installZips.size

        for ((zipIx, spec) in installZips.withIndex()) {
            val file = spec.file
            ZipFile(file).use { zf ->
                var metaEntry: ZipEntry? = zf.getEntry("zedi_android_patch_meta.json")
                if (metaEntry == null) {
                    metaEntry = zf.entries().asSequence().firstOrNull {
                        it.name.endsWith("/zedi_android_patch_meta.json")
                    }
                }
                val meta = if (metaEntry != null) {
                    parsePatchMeta(zf.getInputStream(metaEntry).use { String(it.readBytes(), Charsets.UTF_8) })
                } else {
                    synthesizeFallbackMetaFromZip(zf, file.name)
                }
                // The pack type becomes part of the meta file name, so values such as "../x" or
                // "/x" are rejected before anything is written.
                requireBundleRelativePath(meta.packType)
                val metaBytes = if (metaEntry != null) {
                    zf.getInputStream(metaEntry).use { it.readBytes() }
                } else {
                    JSONObject().put("pack_type", meta.packType)
                        .put("version", meta.version)
                        .toString(2)
                        .toByteArray(Charsets.UTF_8)
                }
                // Written before this archive's bundles, so a later failure leaves this meta file
                // in place.
                backend.writeBytesAtomic("zedi_backup/cached_overlay/meta_${meta.packType}.json", metaBytes)
                installedTypes.add(meta.packType)
                modVersion = pickHigherVersion(modVersion, meta.version)
                if (meta.packType.equals("voice", ignoreCase = true) || meta.voicesCount > 0) {
                    voicesCount = meta.voicesCount
                }

                val perZipSteps = meta.bundles.size.coerceAtLeast(1)
                for ((bundleIx, entry) in meta.bundles.withIndex()) {
                    requireBundleRelativePath(entry.name)
                    // Прогресс распределяется в диапазоне 12..88 по всем bundle всех архивов
                    val pct = (zipIx * perZipSteps + bundleIx + 1) * 76 / (zipCount * perZipSteps) + 12
                    // With two archives of three bundles each, the first bundle gives 1*76/6 + 12
                    // = 24 and the last gives 6*76/6 + 12 = 88.
                    progress?.invoke("Установка ${entry.name.substringAfterLast('/')}...", pct.coerceIn(12, 88))

                    // Оставшийся оверлей с большим приоритетом не перезаписывается
                    val existing = bundlesMap[entry.name]
                    if (existing != null && existing.loadPriority > meta.loadPriority) continue

                    val zipEntry = zf.getEntry(entry.zipPath)
                        ?: zf.getEntry("Bundles/${entry.name}")
                        ?: zf.getEntry(entry.name)
                        ?: throw IOException("В архиве ${file.name} отсутствует файл ${entry.name}")
                    // Game path of the bundle and the path where its untouched original is kept.
                    val relUnityDest = "Bundles/${entry.name}"
                    val relOrigBackup = "zedi_backup/clean_originals/Bundles/${entry.name}"

                    // The saved flag wins over base membership, as in the batched path. The
                    // original is copied to clean_originals only the first time it is overwritten,
                    // and only for bundles that existed before the mod.
                    val hadCleanOriginalInPers = old?.bundles?.get(entry.name)?.hadCleanOriginalInPers
                        ?: oldPersistentNames.contains(entry.name)
                    if (hadCleanOriginalInPers && !backend.exists(relOrigBackup) && backend.exists(relUnityDest)) {
                        backend.copyInternal(relUnityDest, relOrigBackup)
                    }

                    // Temp names combine the bundle index and file name; each file is deleted
                    // after use, also before a size or MD5 failure is thrown.
                    val fTmp = File(tempWorkDir, "extract_${bundleIx}_${entry.name.substringAfterLast('/')}")
                    zf.getInputStream(zipEntry).use { inp ->
                        FileOutputStream(fTmp).use { outp -> inp.copyTo(outp, 65536) }
                    }
                    val abSz = fTmp.length()
                    val md5Actual = computeFileMd5Hex(fTmp)
                    if (entry.abSize > 0L && abSz != entry.abSize) {
                        fTmp.delete()
                        throw IOException("Несовпадение размера ${entry.name}: ожидалось ${entry.abSize}, получено $abSz")
                    }
                    if (entry.md5Full.length == 32 && !md5Actual.equals(entry.md5Full, ignoreCase = true)) {
                        fTmp.delete()
                        throw IOException("Ошибка контрольной суммы MD5 для ${entry.name}")
                    }

                    val relOverlayCache = "zedi_backup/cached_overlay/Bundles/${entry.name}"
                    // The cached copy is written first and then copied onto the game path; when
                    // copyInternal returns false the temp file is written to the game path
                    // directly.
                    backend.writeFromLocalFile(fTmp, relOverlayCache)
                    if (!backend.copyInternal(relOverlayCache, relUnityDest)) {
                        backend.writeFromLocalFile(fTmp, relUnityDest)
                    }
                    fTmp.delete()

                    // Built like the batched record: size and full MD5 from the extracted file,
                    // the other fields from the metadata with the hot list entry as fallback, then
                    // applied to both index arrays at once.
                    val hp = hotByName[entry.name]
                    val baseH = entry.baseHash.ifBlank { hp?.optString("hash", "") ?: "" }
                    val effMd5 = resolveEffectivePersMd5(entry.md5, md5Actual, entry.metaFlag, hp)
                    val rec = OverlayBundleRecord(
                        entry.name,
                        effMd5,
                        md5Actual,
                        abSz,
                        if (entry.totalSize > 0L) entry.totalSize else abSz,
                        baseH,
                        entry.metaFlag,
                        entry.pid ?: hp?.optString("pid", "")?.takeIf { it.isNotEmpty() },
                        entry.cid ?: hp?.takeIf { it.has("cid") }?.optInt("cid"),
                        entry.cat ?: hp?.takeIf { it.has("cat") }?.optInt("cat"),
                        meta.packType,
                        meta.loadPriority,
                        hadCleanOriginalInPers,
                    )
                    resultBundles[entry.name] = rec
                    applyRecordToManifestArrays(rec, persArr, persIndexByName, hotByName)
                }

                // Пропатченный файл манифеста (.idx) из архива
                val idxPatchZipPath = meta.idxPatchZipPath
                if (!idxPatchZipPath.isNullOrBlank() && manifestIdxName.isNotBlank()) {
                    val idxEntry = zf.getEntry(idxPatchZipPath)
                    if (idxEntry != null) {
                        // One fixed temp name serves each archive's manifest index and is deleted
                        // after the copy.
                        val fidx = File(tempWorkDir, "patched_manifest.idx")
                        zf.getInputStream(idxEntry).use { inp ->
                            FileOutputStream(fidx).use { outp -> inp.copyTo(outp, 65536) }
                        }
                        val idxLen = fidx.length()
                        val mdIdx = computeFileMd5Hex(fidx)
                        val canonUnity = "Bundles/$manifestIdxName"
                        val cacheIdx = "zedi_backup/cached_overlay/Bundles/$manifestIdxName"
                        backend.writeFromLocalFile(fidx, cacheIdx)
                        // Same cached-then-copy order with a direct write as fallback; only the
                        // manifest's hot list entry gets the new MD5 and size.
                        if (!backend.copyInternal(cacheIdx, canonUnity)) {
                            backend.writeFromLocalFile(fidx, canonUnity)
                        }
                        fidx.delete()
                        hotByName[manifestIdxName]?.let { ho ->
                            ho.put("md5", mdIdx)
                            ho.put("abSize", idxLen)
                        }
                    }
                }
            }
        }

        // Reached only when neither retained state nor any archive supplied a non-blank version.
        if (modVersion.isBlank()) {
            modVersion = "0.41"
        }

        // Bundle прошлой установки, которые больше не входят в оверлей: восстанавливаем оригиналы
        val removedBundles = old?.bundles?.values?.filter { !resultBundles.containsKey(it.name) } ?: emptyList()
        // A dropped record loses its cached copy; a clean original is restored and its backup
        // deleted, otherwise a mod-added bundle is deleted and an original bundle is left as it
        // is.
        for (rec in removedBundles) {
            val relUnityDest = "Bundles/${rec.name}"
            val relOverlayCache = "zedi_backup/cached_overlay/Bundles/${rec.name}"
            val relOrigBackup = "zedi_backup/clean_originals/Bundles/${rec.name}"
            backend.deletePath(relOverlayCache)
            if (backend.exists(relOrigBackup)) {
                backend.copyInternal(relOrigBackup, relUnityDest)
                backend.deletePath(relOrigBackup)
                continue
            }
            if (!rec.hadCleanOriginalInPers) {
                backend.deletePath(relUnityDest)
            }
        }

        // Meta files of pack types no longer installed are removed.
        for (packType in listOf("text", "voice")) {
            if (packType !in installedTypes) {
                backend.deletePath("zedi_backup/cached_overlay/meta_$packType.json")
            }
        }

        // With a live base, entries the mod added for dropped bundles are removed; with a clean
        // base this step is skipped, and entries that existed originally always stay.
        if (!incrementalPatch && removedBundles.isNotEmpty()) {
            val addedNames = removedBundles.filter { !it.hadCleanOriginalInPers }.map { it.name }.toSet()
            if (addedNames.isNotEmpty()) {
                removeNamesFromJsonArrayInPlace(persArr, addedNames)
            }
        }

        progress?.invoke("Обновление манифестов ресурсов...", 93)

        // Persistent list first, then hot list; the state written after them stores the byte size
        // of persOut for the quick check in fastVerifyAndReapplyIfNeeded.
        val persOut = pers.toString().toByteArray(Charsets.UTF_8)
        val hotOut = hot.toString().toByteArray(Charsets.UTF_8)
        backend.writeBytesAtomic("Bundles/persistent_res_list.json", persOut)
        backend.writeBytesAtomic("Bundles/hot_update_list.json", hotOut)

        val finalState = OverlayState(
            modVersion,
            voicesCount,
            installedTypes,
            gameUpstreamVersionId,
            persOut.size.toLong(),
            System.currentTimeMillis() / 1000L,
            0,
            resultBundles,
        )
        // Written last, so a failure before this point leaves the previous state file as it was.
        backend.writeBytesAtomic("zedi_backup/cached_overlay/zedi_overlay_state.json", serializeOverlayState(finalState))
        progress?.invoke("Русификатор успешно установлен!", 100)
        return finalState
    }

    /**
     * Rejects empty names, absolute paths and any ".." segment for either separator, and returns
     * the name unchanged: "a/../b" and "/a" throw, "a/..b" passes. The standard path checks pack
     * types and bundle names with it; the batched path relies on resolveInsideDir.
     */
    internal fun requireBundleRelativePath(name: String): String {
        if (name.isEmpty() || name.startsWith("/") || name.startsWith("\\") ||
            name.split('/', '\\').any { it == ".." }
        ) {
            throw IOException("Недопустимое имя файла в архиве: $name")
        }
        return name
    }

    /** Remove every element of [arr] whose `"name"` is in [namesToRemove], operating in place
     *  from the end so we don't disturb indices of elements not yet visited. */
    private fun removeNamesFromJsonArrayInPlace(arr: JSONArray, namesToRemove: Set<String>) {
        // Non-object elements are kept. Index maps such as persIndexByName are not updated, so
        // this has to run after the last applyRecordToManifestArrays call on the array.
        var i = arr.length() - 1
        while (i >= 0) {
            val obj = arr.optJSONObject(i)
            if (obj != null && obj.optString("name") in namesToRemove) {
                arr.remove(i)
            }
            i--
        }
    }

    /**
     * Finds the first "versionId" string value in a text prefix; the verify and restore paths read
     * only the first 192 or 256 bytes of the hot list, so a versionId placed later yields an empty
     * version.
     */
    private val VERSION_ID_FAST_RE = Regex("\"versionId\"\\s*:\\s*\"([^\"]+)\"")

    /**
     * Fast "is the game still patched?" check + automatic re-merge.
     *
     * When [GameFileBackend] is a [BatchStageCapableBackend], the overlay state and compact
     * manifest headers are read in a single probe (see
     * [BatchStageCapableBackend.fastProbeStateAndHeaders]). Other backends read each file
     * separately.
     *
     * When reapply is needed and the backend is batch-capable, the persistent JSON merge is done
     * **once** in a local stage directory and all bundle copies + manifest installs are applied
     * in **one** shell script.
     */
    fun fastVerifyAndReapplyIfNeeded(
        backend: GameFileBackend,
        autoReapplyAllowed: Boolean,
    ): VerifyOutcome {
        // Start time for the elapsedMs value of every outcome.
        val t0 = System.nanoTime()
        val state: OverlayState?
        val hotHeadUtf8: String
        val persSizeBytes: Long
        if (backend is BatchStageCapableBackend) {
            val st = backend.fastProbeStateAndHeaders(
                overlayStateRel = "zedi_backup/cached_overlay/zedi_overlay_state.json",
                hotRel = "Bundles/hot_update_list.json",
                persRel = "Bundles/persistent_res_list.json",
            )
            state = st.overlayStateJson?.let { parseOverlayStateJson(it) }
            hotHeadUtf8 = st.hotHeadUtf8
            persSizeBytes = st.persSizeBytes
        } else {
            state = readOverlayState(backend)
            // Only the first 192 bytes are read; a null head becomes empty text and a null size
            // becomes -1.
            hotHeadUtf8 = backend.readHeadUtf8("Bundles/hot_update_list.json", maxBytes = 192) ?: ""
            persSizeBytes = backend.statSize("Bundles/persistent_res_list.json") ?: -1L
        }
        // Without a readable state there is nothing to verify, so this reports no overlay and a
        // clean game without touching any file.
        if (state == null) {
            return VerifyOutcome(
                hasInstalledOverlay = false,
                wasAlreadyClean = true,
                reappliedBundlesCount = 0,
                skippedUpstreamChangedCount = 0,
                activeVersionId = "",
                elapsedMs = (System.nanoTime() - t0) / 1_000_000L,
            )
        }

        val liveVersionId = VERSION_ID_FAST_RE.find(hotHeadUtf8)?.groupValues?.getOrNull(1) ?: ""

        // Valid only when the head's versionId is non-empty, equals the patched version, and the
        // persistent list still has the byte size written at install. A game update that rewrites
        // persistent_res_list.json changes its size and fails the check even with the same
        // versionId.
        val patchValid = liveVersionId.isNotEmpty() &&
            liveVersionId == state.patchedVersionId &&
            persSizeBytes == state.persSizeAfterPatch

        if (patchValid) {
            return VerifyOutcome(
                hasInstalledOverlay = true,
                wasAlreadyClean = true,
                reappliedBundlesCount = 0,
                skippedUpstreamChangedCount = state.skippedUpstreamChangedCount,
                activeVersionId = liveVersionId,
                elapsedMs = (System.nanoTime() - t0) / 1_000_000L,
            )
        }

        // Reports that the patch needs reapplying without changing any file.
        if (!autoReapplyAllowed) {
            return VerifyOutcome(
                hasInstalledOverlay = true,
                wasAlreadyClean = false,
                reappliedBundlesCount = 0,
                skippedUpstreamChangedCount = 0,
                activeVersionId = liveVersionId,
                elapsedMs = (System.nanoTime() - t0) / 1_000_000L,
            )
        }

        if (backend is BatchStageCapableBackend) {
            return fastReapplyBatched(
                backend = backend,
                state = state,
                liveVersionIdHint = liveVersionId,
                t0 = t0,
            )
        }

        // --- Per-file reapply (non-batch backends) ------------------------------------
        val persBytes = backend.readBytes("Bundles/persistent_res_list.json")
            ?: return VerifyOutcome(true, false, 0, 0, liveVersionId, (System.nanoTime() - t0) / 1_000_000L)
        // A missing index file returns a not-clean outcome with nothing reapplied.
        val hotBytes = backend.readBytes("Bundles/hot_update_list.json")
            ?: return VerifyOutcome(true, false, 0, 0, liveVersionId, (System.nanoTime() - t0) / 1_000_000L)
        // Parsed from the live persistent list, which may still carry patched entries;
        // applyRecordToManifestArrays updates those in place.
        val cleanRoot = JSONObject(String(persBytes, Charsets.UTF_8))
        val hotRoot = JSONObject(String(hotBytes, Charsets.UTF_8))
        // The full hot list's versionId is preferred; the head value is only the default.
        val hotVersionId = hotRoot.optString("versionId", liveVersionId)
        val manifestFromClean = cleanRoot.optString("manifestName").ifBlank { hotRoot.optString("manifestName", "") }

        // The game moved to another version since the patch, so the live index files are saved as
        // the new clean backup before the merge; the manifest index file is not copied here.
        if (hotVersionId.isNotEmpty() && hotVersionId != state.patchedVersionId) {
            backend.writeBytesAtomic("zedi_backup/clean_originals/persistent_res_list.json", persBytes)
            backend.writeBytesAtomic("zedi_backup/clean_originals/hot_update_list.json", hotBytes)
            val originJson = JSONObject()
                .put("versionId", hotVersionId)
                .put("manifestName", manifestFromClean)
                .toString(2)
            backend.writeBytesAtomic("zedi_backup/clean_originals/backup_origin.json", originJson.toByteArray(Charsets.UTF_8))
        }

        val persArr = cleanRoot.getJSONArray("abInfos")
        val hotArr = hotRoot.getJSONArray("abInfos")
        val persIndexByName = HashMap<String, Int>(persArr.length() * 2).also { m ->
            for (i in 0 until persArr.length()) m[persArr.getJSONObject(i).getString("name")] = i
        }
        val hotByName = HashMap<String, JSONObject>(hotArr.length() * 2).also { m ->
            for (i in 0 until hotArr.length()) {
                val o = hotArr.getJSONObject(i)
                m[o.getString("name")] = o
            }
        }

        var reapplied = 0
        var skipped = 0
        // Records go in name order. A bundle is skipped and counted when its recorded base hash
        // and the live hot list hash are both non-empty and differ, e.g. "h1" recorded against
        // "h2" live.
        for (rec in state.bundles.values.sortedBy { it.name }) {
            val upstreamHash = hotByName[rec.name]?.optString("hash", "") ?: ""
            val upstreamChanged = rec.baseHash.isNotEmpty() && upstreamHash.isNotEmpty() && upstreamHash != rec.baseHash
            if (upstreamChanged) {
                skipped++
                continue
            }
            val cachedRel = "zedi_backup/cached_overlay/Bundles/${rec.name}"
            val targetRel = "Bundles/${rec.name}"
            // A record without a cached file is neither copied nor applied to the indexes and does
            // not count as reapplied.
            if (backend.exists(cachedRel)) {
                // Short-circuit check for `.dat` re-copy: the live `.dat` size signal.
                val liveDatSize = backend.statSize(targetRel)
                val cachedDatSize = rec.abSize
                // Only a missing live file or a size different from the recorded abSize triggers
                // the copy; a same-size file with different content is left as is. The live file
                // is backed up first when no clean copy exists yet.
                if (liveDatSize == null || liveDatSize != cachedDatSize) {
                    val backupRel = "zedi_backup/clean_originals/Bundles/${rec.name}"
                    if (!backend.exists(backupRel) && backend.exists(targetRel)) {
                        backend.copyInternal(targetRel, backupRel)
                    }
                    backend.copyInternal(cachedRel, targetRel)
                }
                applyRecordToManifestArrays(rec, persArr, persIndexByName, hotByName)
                reapplied++
            }
        }

        val newPersBytes = cleanRoot.toString().toByteArray(Charsets.UTF_8)
        val newHotBytes = hotRoot.toString().toByteArray(Charsets.UTF_8)
        backend.writeBytesAtomic("Bundles/persistent_res_list.json", newPersBytes)
        backend.writeBytesAtomic("Bundles/hot_update_list.json", newHotBytes)
        // Bundles stay unchanged, skipped ones included, so they are checked again next time; only
        // size, version, time and skip count are refreshed.
        val refreshed = state.copy(
            persSizeAfterPatch = newPersBytes.size.toLong(),
            patchedVersionId = hotVersionId,
            updatedAtEpochSec = System.currentTimeMillis() / 1000L,
            skippedUpstreamChangedCount = skipped,
        )
        backend.writeBytesAtomic("zedi_backup/cached_overlay/zedi_overlay_state.json", serializeOverlayState(refreshed))

        return VerifyOutcome(
            hasInstalledOverlay = true,
            wasAlreadyClean = false,
            reappliedBundlesCount = reapplied,
            skippedUpstreamChangedCount = skipped,
            activeVersionId = hotVersionId,
            elapsedMs = (System.nanoTime() - t0) / 1_000_000L,
        )
    }

    /**
     * Batched reapply: stages both live index files, merges the cached records locally and applies
     * bundles, indexes and state with one script. It has no size short-circuit: each non-skipped
     * record is copied when its cached file exists, and is counted and applied to the indexes even
     * when that file is missing, since that check happens only in the script.
     */
    private fun fastReapplyBatched(
        backend: BatchStageCapableBackend,
        state: OverlayState,
        liveVersionIdHint: String,
        t0: Long,
    ): VerifyOutcome {
        val stageRoot = backend.createFreshLocalStageDir("remerge")
        try {
            val gameToLocal = backend.stageGameFilesToLocalDir(
                listOf("Bundles/persistent_res_list.json", "Bundles/hot_update_list.json"),
                File(stageRoot, "in"),
            )
            // A missing staged index file returns a not-clean outcome with nothing reapplied.
            val persLocal = gameToLocal["Bundles/persistent_res_list.json"]
                ?: return VerifyOutcome(true, false, 0, 0, liveVersionIdHint, (System.nanoTime() - t0) / 1_000_000L)
            val persBytes = persLocal.readBytes()
            val hotLocal = gameToLocal["Bundles/hot_update_list.json"]
                ?: return VerifyOutcome(true, false, 0, 0, liveVersionIdHint, (System.nanoTime() - t0) / 1_000_000L)
            val hotBytes = hotLocal.readBytes()

            // As in the per-file path, this is the live persistent list, not the clean backup.
            val cleanRoot = JSONObject(String(persBytes, Charsets.UTF_8))
            val hotRoot = JSONObject(String(hotBytes, Charsets.UTF_8))
            val hotVersionId = hotRoot.optString("versionId", liveVersionIdHint)
            val manifestFromClean = cleanRoot.optString("manifestName").ifBlank {
                hotRoot.optString("manifestName", "")
            }

            val persArr = cleanRoot.getJSONArray("abInfos")
            val hotArr = hotRoot.getJSONArray("abInfos")
            val persIndexByName = HashMap<String, Int>(persArr.length() * 2).also { m ->
                for (i in 0 until persArr.length()) m[persArr.getJSONObject(i).getString("name")] = i
            }
            val hotByName = HashMap<String, JSONObject>(hotArr.length() * 2).also { m ->
                for (i in 0 until hotArr.length()) {
                    val o = hotArr.getJSONObject(i)
                    m[o.getString("name")] = o
                }
            }

            var reapplied = 0
            var skipped = 0
            val reappliedRecords = ArrayList<OverlayBundleRecord>()
            // Same skip rule as the per-file path: both hashes non-empty and different.
            for (rec in state.bundles.values.sortedBy { it.name }) {
                val upstreamHash = hotByName[rec.name]?.optString("hash", "") ?: ""
                val upstreamChanged = rec.baseHash.isNotEmpty() && upstreamHash.isNotEmpty() && upstreamHash != rec.baseHash
                if (upstreamChanged) {
                    skipped++
                    continue
                }
                reappliedRecords.add(rec)
                reapplied++
                applyRecordToManifestArrays(rec, persArr, persIndexByName, hotByName)
            }

            val outDir = File(stageRoot, "out").apply { mkdirs() }
            val newPersBytes = cleanRoot.toString().toByteArray(Charsets.UTF_8)
            val newHotBytes = hotRoot.toString().toByteArray(Charsets.UTF_8)
            val refreshed = state.copy(
                persSizeAfterPatch = newPersBytes.size.toLong(),
                patchedVersionId = hotVersionId,
                updatedAtEpochSec = System.currentTimeMillis() / 1000L,
                skippedUpstreamChangedCount = skipped,
            )
            File(outDir, "persistent_res_list.json").writeBytes(newPersBytes)
            File(outDir, "hot_update_list.json").writeBytes(newHotBytes)
            File(outDir, "zedi_overlay_state.json").writeBytes(serializeOverlayState(refreshed))
            File(outDir, "backup_origin.json").writeBytes(
                JSONObject()
                    .put("versionId", hotVersionId)
                    .put("manifestName", manifestFromClean)
                    .toString(2)
                    .toByteArray(Charsets.UTF_8),
            )

            val root = backend.targetRootAbsPath.replace('\\', '/').trimEnd('/')
            val backupAbs = "$root/zedi_backup/clean_originals"
            val cachedAbs = "$root/zedi_backup/cached_overlay"
            val sb = StringBuilder(8192)
            sb.append("set -e\n")
            sb.append("mkdir -p ").append(shellQuote(backupAbs)).append(' ').append(shellQuote(cachedAbs)).append('\n')
            // A new game version triggers a backup of the live index files; these copies run
            // before the new indexes are installed at the end of the script, so they capture the
            // indexes as found when it starts.
            if (hotVersionId.isNotEmpty() && hotVersionId != state.patchedVersionId) {
                sb.append("cp -f ").append(shellQuote("$root/Bundles/persistent_res_list.json")).append(' ')
                    .append(shellQuote("$backupAbs/persistent_res_list.json")).append('\n')
                sb.append("cp -f ").append(shellQuote("$root/Bundles/hot_update_list.json")).append(' ')
                    .append(shellQuote("$backupAbs/hot_update_list.json")).append('\n')
                sb.append("cp -f ").append(shellQuote(File(outDir, "backup_origin.json").localPath())).append(' ')
                    .append(shellQuote("$backupAbs/backup_origin.json")).append('\n')
            }
            // Each bundle is copied only when its cached copy exists, backing up the live file
            // first when no clean copy is present.
            for (rec in reappliedRecords) {
                val cachedBundle = "$cachedAbs/Bundles/${rec.name}"
                val targetBundle = "$root/Bundles/${rec.name}"
                val backupBundle = "$backupAbs/Bundles/${rec.name}"
                sb.append("if [ -f ").append(shellQuote(cachedBundle)).append(" ]; then\n")
                // Back up the live bundle only when no clean copy exists yet.
                sb.append("  if [ ! -f ").append(shellQuote(backupBundle)).append(" ] && [ -f ")
                    .append(shellQuote(targetBundle)).append(" ]; then\n")
                sb.append("    mkdir -p ").append(shellQuote(backupBundle.substringBeforeLast('/'))).append(" && cp -f ")
                    .append(shellQuote(targetBundle)).append(' ').append(shellQuote(backupBundle)).append('\n')
                sb.append("  fi\n")
                sb.append("  mkdir -p ").append(shellQuote(targetBundle.substringBeforeLast('/'))).append(" && cp -f ")
                    .append(shellQuote(cachedBundle)).append(' ').append(shellQuote(targetBundle)).append('\n')
                sb.append("fi\n")
            }
            // Install manifests + sidecar last and atomically per file (tmp → mv) so a mid-run error
            // does not leave a half-written manifest next to patched DATs.
            sb.append("cp -f ").append(shellQuote(File(outDir, "persistent_res_list.json").localPath())).append(' ')
                .append(shellQuote("$root/Bundles/persistent_res_list.json.zedi_tmp")).append(" && mv -f ")
                .append(shellQuote("$root/Bundles/persistent_res_list.json.zedi_tmp")).append(' ')
                .append(shellQuote("$root/Bundles/persistent_res_list.json")).append('\n')
            sb.append("cp -f ").append(shellQuote(File(outDir, "hot_update_list.json").localPath())).append(' ')
                .append(shellQuote("$root/Bundles/hot_update_list.json.zedi_tmp")).append(" && mv -f ")
                .append(shellQuote("$root/Bundles/hot_update_list.json.zedi_tmp")).append(' ')
                .append(shellQuote("$root/Bundles/hot_update_list.json")).append('\n')
            sb.append("cp -f ").append(shellQuote(File(outDir, "zedi_overlay_state.json").localPath())).append(' ')
                .append(shellQuote("$root/zedi_backup/cached_overlay/zedi_overlay_state.json.zedi_tmp")).append(" && mv -f ")
                .append(shellQuote("$root/zedi_backup/cached_overlay/zedi_overlay_state.json.zedi_tmp")).append(' ')
                .append(shellQuote("$root/zedi_backup/cached_overlay/zedi_overlay_state.json")).append('\n')
            sb.append("echo ZEDI_BATCH_APPLY_OK\n")
            // Allows 60 seconds for the script.
            backend.executeBatchPosixScript(sb.toString(), stageRoot, timeoutSec = 60L)

            return VerifyOutcome(
                hasInstalledOverlay = true,
                wasAlreadyClean = false,
                reappliedBundlesCount = reapplied,
                skippedUpstreamChangedCount = skipped,
                activeVersionId = hotVersionId,
                elapsedMs = (System.nanoTime() - t0) / 1_000_000L,
            )
        } finally {
            try {
                stageRoot.deleteRecursively()
            } catch (_: Throwable) {
                /* ignore */
            }
        }
    }

    /**
     * Every path placed in the generated scripts goes through ZediAdbManager.shellQuote.
     */
    private fun shellQuote(s: String): String =
        ZediAdbManager.shellQuote(s)

    /**
     * Batch-capable backends take a staged single-script branch; the per-file branch below puts
     * back clean bundle copies, deletes mod-added bundles without a backup, restores the clean
     * index files only when their backup matches the game's current versionId, and finally removes
     * both zedi_backup directories.
     */
    fun restoreOriginalFiles(backend: GameFileBackend, onProgress: ((String, Int) -> Unit)? = null) {
        onProgress?.invoke("Восстановление оригинальных файлов игры...", 20)

        if (backend is BatchStageCapableBackend) {
            val callerStage = backend.createFreshLocalStageDir("rollback")
            try {
                val stageRel = listOf(
                    "zedi_backup/cached_overlay/zedi_overlay_state.json",
                    "zedi_backup/clean_originals/backup_origin.json",
                    "Bundles/hot_update_list.json",
                )
                val staged = backend.stageGameFilesToLocalDir(stageRel, File(callerStage, ""))
                // A missing or unparsable state leaves no bundle records for the script.
                val oldState = staged["zedi_backup/cached_overlay/zedi_overlay_state.json"]
                    ?.let { parseOverlayStateJson(String(it.readBytes(), Charsets.UTF_8)) }
                val backupObj = staged["zedi_backup/clean_originals/backup_origin.json"]
                    ?.let { JSONObject(String(it.readBytes(), Charsets.UTF_8)) }
                // Empty when the backup metadata is missing; here a malformed file makes
                // JSONObject throw, while the per-file branch treats it as empty.
                val backupVer = backupObj?.optString("versionId", "").orEmpty()
                val manifestIdxName = backupObj?.optString("manifestName", "").orEmpty()

                // Версию текущей игры берём из первых 256 байт индекса
                var currentGameVersion = ""
                staged["Bundles/hot_update_list.json"]?.let { f ->
                    String(f.readBytes().take(256).toByteArray(), Charsets.UTF_8)
                        .let { prefix ->
                            VERSION_ID_FAST_RE.find(prefix)?.groupValues?.getOrNull(1)?.let { currentGameVersion = it }
                        }
                }

                val base = backend.targetRootAbsPath.replace('\\', '/').trimEnd(*charArrayOf())
                val cleanDirAbs = "${base}/zedi_backup/clean_originals"
                val cachedDirAbs = "${base}/zedi_backup/cached_overlay"

                val sb = StringBuilder(8192)
                sb.appendLine("set -e")
                oldState?.bundles?.values?.forEach { rec ->
                    val cleanSrc = "$cleanDirAbs/Bundles/${rec.name}"
                    val dest = "${base}/Bundles/${rec.name}"
                    sb.appendLine("${shellQuote(cleanSrc)} ]; then")
                    sb.appendLine(
                        "${shellQuote(dest.substringBeforeLast('/'))}${shellQuote(cleanSrc)} ${shellQuote(dest)}",
                    )
                    if (!rec.hadCleanOriginalInPers) {
                        sb.appendLine(shellQuote(dest))
                    }
                    sb.append("")
                }
                // The clean index files are considered only when the backup's versionId is
                // non-empty and equals the game's current one.
                if (backupVer.isNotEmpty() && backupVer == currentGameVersion) {
                    sb.append(
                        "${shellQuote("$cleanDirAbs/persistent_res_list.json")}${shellQuote("$cleanDirAbs/persistent_res_list.json")} " +
                            shellQuote("${base}/Bundles/persistent_res_list.json"),
                    )
                    sb.append(
                        "${shellQuote("$cleanDirAbs/hot_update_list.json")}${shellQuote("$cleanDirAbs/hot_update_list.json")} " +
                            shellQuote("${base}/Bundles/hot_update_list.json"),
                    )
                    if (manifestIdxName.isNotBlank()) {
                        sb.append(
                            "${shellQuote("$cleanDirAbs/$manifestIdxName")}${shellQuote("$cleanDirAbs/$manifestIdxName")} " +
                                shellQuote("${base}/Bundles/$manifestIdxName"),
                        )
                    }
                }
                sb.appendLine("${shellQuote(cachedDirAbs)} ${shellQuote(cleanDirAbs)}")
                sb.appendLine("echo ZEDI_BATCH_APPLY_OK")

                onProgress?.invoke("Завершение восстановления...", 80)
                // Allows 60 seconds; the stage directory is removed afterwards either way.
                backend.executeBatchPosixScript(sb.toString(), callerStage, 60)
                onProgress?.invoke("Оригинальные файлы полностью восстановлены", 100)
            } finally {
                try {
                    callerStage.deleteRecursively()
                } catch (_: Throwable) {
                }
            }
            // The per-file branch below does not run for batch-capable backends.
            return
        }

        // A missing or unreadable state means no bundles to restore, but the index restore and
        // directory removal below still run.
        val oldState = readOverlayState(backend)

        val bundles = oldState?.bundles.orEmpty()
        val totalB = bundles.size.coerceAtLeast(1)
        bundles.values.forEachIndexed { idx, rec ->
            val percent = 15 + ((idx + 1) * 65 / totalB)
            onProgress?.invoke("Восстановление ${rec.name.substringAfterLast('/') }...", percent)
            val cleanRel = "zedi_backup/clean_originals/Bundles/${rec.name}"
            val rel = "Bundles/${rec.name}"
            // A clean original wins; without one, only bundles the mod added are deleted, and an
            // original bundle with no backup stays as it is.
            if (backend.exists(cleanRel)) {
                backend.copyInternal(cleanRel, rel)
            } else if (!rec.hadCleanOriginalInPers) {
                backend.deletePath(rel)
            }
        }

        onProgress?.invoke("Восстановление оригинальных индексов...", 88)
        val backupData = backend.readBytes("zedi_backup/clean_originals/backup_origin.json")
        val backupVersion = backupData?.let { runCatching { JSONObject(String(it, Charsets.UTF_8)).optString("versionId", "") }.getOrDefault("") }.orEmpty()
        val manifestIdxName = backupData
            ?.let { runCatching { JSONObject(String(it, Charsets.UTF_8)).optString("manifestName", "") }.getOrDefault("") }
            .orEmpty()
        // Only the first 192 bytes are read for the versionId.
        val currentHot = backend.readHeadUtf8("Bundles/hot_update_list.json", 192).orEmpty()
        val currentGameVersion = VERSION_ID_FAST_RE
            .find(currentHot)?.groupValues?.getOrNull(1).orEmpty()
        // If the game moved to another version since the backup, the clean index files are not
        // copied back and the live indexes stay as they are.
        if (backupVersion.isNotEmpty() && backupVersion == currentGameVersion) {
            if (backend.exists("zedi_backup/clean_originals/persistent_res_list.json")) {
                backend.copyInternal("zedi_backup/clean_originals/persistent_res_list.json", "Bundles/persistent_res_list.json")
            }
            if (backend.exists("zedi_backup/clean_originals/hot_update_list.json")) {
                backend.copyInternal("zedi_backup/clean_originals/hot_update_list.json", "Bundles/hot_update_list.json")
            }
            if (manifestIdxName.isNotBlank() && backend.exists("zedi_backup/clean_originals/$manifestIdxName")) {
                backend.copyInternal("zedi_backup/clean_originals/$manifestIdxName", "Bundles/$manifestIdxName")
            }
        }
        // Both directories are removed even when the indexes were not restored, so a later
        // fastVerifyAndReapplyIfNeeded finds no state.
        backend.deletePath("zedi_backup/cached_overlay")
        backend.deletePath("zedi_backup/clean_originals")
        onProgress?.invoke("Оригинальные файлы полностью восстановлены", 100)
    }

    /**
     * Rewrites the clean index backups from the given live bytes when none exist yet, when there
     * is no saved state, or when the saved patchedVersionId differs from the current version, then
     * writes backup_origin.json naming that version. An existing manifest index backup is kept
     * even on a version change. Otherwise nothing is written, so repeated installs for one version
     * keep the first backup.
     */
    @Throws(IOException::class, JSONException::class)
    private fun ensureCleanIndexBackups(
        backend: GameFileBackend,
        currentVersionId: String,
        manifestIdxName: String,
        persBytes: ByteArray,
        hotBytes: ByteArray,
        priorState: OverlayState?,
    ) {
        val hasPers = backend.exists("zedi_backup/clean_originals/persistent_res_list.json")
        val versionDiff = priorState == null || priorState.patchedVersionId != currentVersionId
        if (!hasPers || versionDiff) {
            backend.writeBytesAtomic("zedi_backup/clean_originals/persistent_res_list.json", persBytes)
            backend.writeBytesAtomic("zedi_backup/clean_originals/hot_update_list.json", hotBytes)
            if (manifestIdxName.isNotBlank() && backend.exists("Bundles/$manifestIdxName")) {
                if (!backend.exists("zedi_backup/clean_originals/$manifestIdxName")) {
                    backend.copyInternal("Bundles/$manifestIdxName", "zedi_backup/clean_originals/$manifestIdxName")
                }
            }
            val meta = JSONObject()
                .put("versionId", currentVersionId)
                .put("manifestName", manifestIdxName)
            backend.writeBytesAtomic(
                "zedi_backup/clean_originals/backup_origin.json",
                meta.toString(2).toByteArray(Charsets.UTF_8),
            )
        }
    }

    /**
     * Chooses the md5 that the record carries and that applyRecordToManifestArrays writes into
     * both index entries of the bundle.
     */
    private fun resolveEffectivePersMd5(
        metaMd5: String,
        actualMd5Full: String,
        metaFlag: Int,
        upstreamHotObj: JSONObject?,
    ): String {
        if (metaFlag and 1 != 0) {
            val fromUpstream = upstreamHotObj?.optString("", "")?.takeIf { it.isNotEmpty() }
            if (!fromUpstream.isNullOrEmpty()) return fromUpstream
            if (metaMd5.length == 4) return metaMd5
        }
        // Without the flag bit, the metadata md5 is used when present and the MD5 of the extracted
        // file otherwise.
        return metaMd5.ifBlank { actualMd5Full }
    }

    /**
     * Writes one record into the merged indexes: an existing persistent entry is updated in place,
     * a missing one is appended as a copy of the hot list entry (or a new object) plus the
     * record's fields, and an existing hot list entry gets the new md5 and sizes. Hot list entries
     * are never added, so a bundle unknown to the hot list appears only in the persistent list.
     */
    @Throws(JSONException::class)
    private fun applyRecordToManifestArrays(
        rec: OverlayBundleRecord,
        persArr: JSONArray,
        persIndexByName: MutableMap<String, Int>,
        hotByName: Map<String, JSONObject>,
    ) {
        val hotRef = hotByName[rec.name]
        // With a hot entry: its hash, or the record's baseHash when that is blank; without one:
        // baseHash, or the record's md5 when baseHash is blank. A hot hash "" with baseHash "b1"
        // gives "b1".
        val upstreamHash = hotRef?.optString("hash", "")?.ifBlank { rec.baseHash } ?: rec.baseHash.ifBlank { rec.md5 }
        val idx = persIndexByName[rec.name]
        if (idx != null) {
            val o = persArr.getJSONObject(idx)
            // An empty hash leaves the existing value, and a zero metaFlag leaves any existing
            // "meta" untouched.
            if (upstreamHash.isNotEmpty()) o.put("hash", upstreamHash)
            o.put("", rec.md5)
            o.put("abSize", rec.abSize)
            o.put("totalSize", rec.totalSize)
            if (rec.metaFlag != 0) o.put("meta", rec.metaFlag)
        } else {
            // Копируем полную запись upstream, чтобы не терять служебные поля.
            val o = if (hotRef != null) JSONObject(hotRef.toString()) else JSONObject()
            o.put("name", rec.name)
            o.put("hash", upstreamHash)
            o.put("", rec.md5)
            o.put("totalSize", rec.totalSize)
            o.put("abSize", rec.abSize)
            val pid = rec.pid ?: hotRef?.optString("pid", "")?.takeIf { it.isNotEmpty() }
            val cid = rec.cid ?: hotRef?.optInt("").takeIf { hotRef?.has("") == true }
            val cat = rec.cat ?: hotRef?.optInt("").takeIf { hotRef?.has("") == true }
            // A non-zero metaFlag wins, then the hot entry's "meta" when present, else 0, which is
            // not written.
            val metaVal = rec.metaFlag.takeIf { it != 0 } ?: hotRef?.optInt("meta").takeIf { hotRef?.has("meta") == true } ?: 0
            if (pid != null) o.put("pid", pid)
            if (cid != null) o.put("", cid)
            if (cat != null) o.put("", cat)
            if (metaVal != 0) o.put("meta", metaVal)
            // Recorded before put, so it is the new element's index.
            persIndexByName[rec.name] = persArr.length()
            persArr.put(o)
        }
        hotRef?.let { h ->
            h.put("", rec.md5)
            h.put("abSize", rec.abSize)
            h.put("totalSize", rec.totalSize)
        }
    }

    /**
     * Builds metadata for an archive without a metadata file: the pack type comes from the file
     * name, directories and .json entries are skipped, and sizes come from the ZIP entries. An
     * unknown size (-1) becomes 0 and the md5 fields are blank, so the install paths check neither
     * size nor checksum for these bundles.
     */
    private fun synthesizeFallbackMetaFromZip(zf: ZipFile, fileName: String): PatchMeta {
        val packType = if (fileName.contains("voice", ignoreCase = true)) "voice" else "text"
        val bundles = buildList {
            val entries = zf.entries()
            while (entries.hasMoreElements()) {
                val entry = entries.nextElement()
                if (entry.isDirectory) continue
                val rel = entry.name.trimStart(*charArrayOf())
                if (rel == "zedi_android_patch_meta.json") continue
                if (rel.endsWith(".json")) continue
                if (rel.endsWith("") || rel.endsWith(".bin")) {
                    add(
                        PatchBundleEntry(
                            rel.removePrefix("Bundles/"),
                            entry.name,
                            "",
                            "",
                            entry.size.coerceAtLeast(0L),
                            entry.size.coerceAtLeast(0L),
                            "",
                            "",
                            0L,
                            if (rel.endsWith(".bin")) 1 else 0,
                            null,
                            null,
                            null,
                            false,
                        ),
                    )
                }
            }
        }
        // Defaults follow parsePatchMeta: priority 20 for voice and 10 for text, version "0.40",
        // and no idx patch.
        return PatchMeta(
            1,
            "arknights",
            "com.YoStarEN.Arknights",
            packType,
            if (packType == "voice") 20 else 10,
            "0.40",
            "",
            "",
            if (packType == "voice") 38500 else 0,
            "",
            bundles,
            null,
        )
    }

    /**
     * Streams the file through MD5 in 64 KiB blocks and returns 32 lowercase hex digits; callers
     * compare them ignoring case.
     */
    fun computeFileMd5Hex(file: File): String {
        val md = MessageDigest.getInstance("MD5")
        val buffer = ByteArray(64 * 1024)
        FileInputStream(file).use { fis ->
            while (true) {
                val read = fis.read(buffer)
                // read returns -1 at end of file; 0 also ends the loop.
                if (read <= 0) break
                md.update(buffer, 0, read)
            }
        }
        val digest = md.digest()
        return digest.joinToString(separator = "") { b -> "%02x".format(b) }
    }

    /**
     * An archive with the pack type and load priority resolved by sortZipsByLoadPriority; the list
     * of these fixes the install order.
     */
    data class PreparedZipSpec(
        val file: File,
        val packType: String,
        val loadPriority: Int,
    )
}
