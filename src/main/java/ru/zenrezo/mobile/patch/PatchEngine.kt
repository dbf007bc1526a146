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

object PatchEngine {
    const val META_FILE_NAME = "zedi_android_patch_meta.json"
    const val HOT_REL = "Bundles/hot_update_list.json"
    const val PERS_REL = "Bundles/persistent_res_list.json"
    private const val CLEAN_BACKUP_DIR = "zedi_backup/clean_originals"
    private const val CLEAN_HOT_BACKUP_REL = "$CLEAN_BACKUP_DIR/hot_update_list.json"
    private const val CLEAN_PERS_BACKUP_REL = "$CLEAN_BACKUP_DIR/persistent_res_list.json"
    private const val CLEAN_BACKUP_META_REL = "$CLEAN_BACKUP_DIR/backup_origin.json"
    private const val OVERLAY_CACHE_DIR = "zedi_backup/cached_overlay"
    private const val OVERLAY_STATE_REL = "$OVERLAY_CACHE_DIR/zedi_overlay_state.json"
    private val VERSION_ID_FAST_RE = Regex("\"versionId\"\\s*:\\s*\"([^\"]+)\"")

    fun parsePatchMeta(jsonText: String): PatchMeta {
        val root = JSONObject(jsonText)
        val packageName =
            root.optString("package_name")
                .ifBlank { root.optString("package_Name", "com.YoStarEN.Arknights") }
        val bundlesArray = root.optJSONArray("bundles") ?: JSONArray()
        val bundles = ArrayList<PatchBundleEntry>(bundlesArray.length())
        for (i in 0 until bundlesArray.length()) {
            val o = bundlesArray.getJSONObject(i)
            val name = (o.optString("name").ifBlank { o.optString("") })
                .trim().trimStart(*charArrayOf()).removePrefix("Bundles/")
            if (name.isBlank()) continue
            val zipPath = (o.optString("zip_path")).ifBlank { "Bundles/$name" }
            val abSize = if (o.has("abSize")) o.getLong("abSize") else o.optLong("size", 0L)
            val totalSize = if (o.has("totalSize")) o.getLong("totalSize") else abSize
            val md5Full = (o.optString("md5_full").ifBlank { o.optString("") })
            val md5 = (o.optString("").ifBlank { md5Full })
            val baseHash = (o.optString("base_hash").ifBlank { o.optString("upstream_hash") })
            val metaFlag = if (o.has("meta")) o.optInt("meta", 0) else if (name.endsWith(".bin")) 1 else 0
            val pid = if (o.has("pid") && !o.isNull("pid")) o.optString("pid").ifBlank { null } else null
            val cid = if (o.has("") && !o.isNull("")) o.optInt("") else null
            val cat = if (o.has("") && !o.isNull("")) o.optInt("") else null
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
        val idxPatchPath = if (root.has("idx_patch") && !root.isNull("idx_patch")) {
            when (val idx = root.opt("idx_patch")) {
                is String -> idx.takeIf { it.isNotBlank() }
                is JSONObject -> idx.optString("zip_path").takeIf { it.isNotBlank() }
                else -> null
            }
        } else null
        val packType = root.optString("pack_type", "text")
        val defaultPriority = if (packType.equals("voice", ignoreCase = true)) 20 else 10
        return PatchMeta(
            schemaVersion = root.optInt("schema_version", 1),
            gameId = root.optString("game_id", "arknights"),
            packageName = packageName,
            packType = packType,
            loadPriority = root.optInt("load_priority", defaultPriority),
            modVersion = root.optString("version", "0.40"),
            baseVersionId = root.optString("base_version_id", ""),
            baseManifestName = root.optString("base_manifest_name", ""),
            voicesCount = root.optInt("voices_count", 0),
            summary = root.optString("summary", ""),
            bundles = bundles,
            idxPatchPath = idxPatchPath,
        )
    }

    fun readOverlayState(backend: GameFileBackend): OverlayState? {
        val bytes = backend.readBytes(OVERLAY_STATE_REL) ?: return null
        return parseOverlayStateJson(String(bytes, Charsets.UTF_8))
    }

    /**
     * Парсит cached OverlayState JSON. Отсутствующие поля pack_type/load_priority/
     * had_clean_orig подставляются дефолтами; при ошибке разбора возвращает null.
     */
    fun parseOverlayStateJson(jsonStr: String): OverlayState? = runCatching {
        val root = JSONObject(jsonStr)
        val packs = root.optJSONArray("installed_packs") ?: JSONArray()
        val installedPacks = LinkedHashSet<String>()
        for (i in 0 until packs.length()) installedPacks.add(packs.getString(i))
        val bundlesObj = root.optJSONObject("bundles") ?: JSONObject()
        val bundles = LinkedHashMap<String, OverlayBundleRecord>()
        for (key in bundlesObj.keys()) {
            val o = bundlesObj.getJSONObject(key)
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
        val root = JSONObject().apply {
            put("mod_version", state.modVersion)
            put("voices_count", state.voicesCount)
            put("installed_packs", JSONArray(state.installedPacks.toList()))
            put("patched_version_id", state.patchedVersionId)
            put("pers_size_after_patch", state.persSizeAfterPatch)
            put("updated_at", state.updatedAtEpochSec)
            put("skipped_upstream_changed", state.skippedUpstreamChangedCount)
            put("bundles", JSONObject().apply {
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
        return root.toString(2).toByteArray(Charsets.UTF_8)
    }

    private fun sortZipsByLoadPriority(zipFiles: List<File>): List<PreparedZipSpec> {
        val specs = zipFiles.map { file ->
            val packTypeGuess = if (file.name.contains("voice", ignoreCase = true)) "voice" else "text"
            var packType = packTypeGuess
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
        require(zipFiles.isNotEmpty()) { "Список пакетов для установки пуст" }

        // Сортировка по loadPriority — text (10) раньше voice (20).
        val sortedZips = sortZipsByLoadPriority(zipFiles)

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

    private fun versionParts(v: String): List<Int> =
        v.trim().removePrefix("").removePrefix("")
            .substringBefore('-').split(*charArrayOf()).map { part ->
                part.filter { it.isDigit() }.toIntOrNull() ?: 0
            }

}
