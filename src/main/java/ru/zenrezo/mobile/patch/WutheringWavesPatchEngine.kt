package ru.zenrezo.mobile.patch

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.zip.ZipFile
import org.json.JSONArray
import org.json.JSONObject
import ru.zenrezo.mobile.model.OverlayBundleRecord
import ru.zenrezo.mobile.model.OverlayState
import ru.zenrezo.mobile.model.ZediEndpoints
import ru.zenrezo.mobile.storage.GameFileBackend

/**
 * Wuthering Waves: the game's own archives stay untouched. The pack's modules (zedi_ru, zedi_font,
 * zedi_vo) are added as separate files into the active version folder under
 * [ZediEndpoints.WW_RESOURCES_REL], with a copy kept in the overlay cache so they can be moved
 * into a newer version folder after a game update and removed in one step.
 */
object WutheringWavesPatchEngine {
    private const val RES_REL = ZediEndpoints.WW_RESOURCES_REL
    private const val OVERLAY_CACHE_DIR = "zedi_backup/cached_overlay"
    private const val OVERLAY_STATE_REL = "$OVERLAY_CACHE_DIR/zedi_overlay_state.json"

    /** One module file of a pack: its path under the version folder, its zip entry and SHA-1. */
    data class WwModuleFile(val name: String, val zipPath: String, val sha1: String)

    data class WwZipMeta(
        val packType: String,
        val loadPriority: Int,
        val version: String,
        val voicesCount: Int,
        val modules: List<WwModuleFile>,
    )

    /**
     * Sorts version folder names newest first: numeric parts are compared one by one, a missing
     * part counts as 0, so "2.10" comes before "2.9" and "2.1" equals "2.1.0".
     */
    fun compareVersionsDesc(a: String, b: String): Int {
        val pa = a.split('.').map { p -> p.filter { it.isDigit() }.toIntOrNull() ?: 0 }
        val pb = b.split('.').map { p -> p.filter { it.isDigit() }.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val c = compareValues(pb.getOrElse(i) { 0 }, pa.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }

    /** The highest version folder under Resources, or null when the game has none yet. */
    private fun detectActiveAppVersion(backend: GameFileBackend): String? =
        backend.listChildNames(RES_REL)
            .filter { it.firstOrNull()?.isDigit() == true }
            .sortedWith { a, b -> compareVersionsDesc(a, b) }
            .firstOrNull()

    fun readOverlayState(backend: GameFileBackend): OverlayState? {
        val bytes = backend.readBytes(OVERLAY_STATE_REL) ?: return null
        return PatchEngine.parseOverlayStateJson(String(bytes, Charsets.UTF_8))
    }

    private fun readZipMeta(zf: ZipFile, fileName: String): WwZipMeta {
        val entry = zf.getEntry(PatchEngine.META_FILE_NAME)
            ?: zf.entries().asSequence().firstOrNull { it.name.endsWith("/${PatchEngine.META_FILE_NAME}") }
            ?: throw IOException("В архиве $fileName нет ${PatchEngine.META_FILE_NAME}")
        val text = zf.getInputStream(entry).use { String(it.readBytes(), Charsets.UTF_8) }
        val meta = PatchEngine.parsePatchMeta(text)
        val arr = JSONObject(text).optJSONArray("bundles") ?: JSONArray()
        val modules = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val name = PatchEngine.requireBundleRelativePath(o.optString("name").trim())
            WwModuleFile(name, o.optString("zip_path").ifBlank { name }, o.optString("sha1").trim())
        }
        return WwZipMeta(meta.packType, meta.loadPriority, meta.version, meta.voicesCount, modules)
    }

    /**
     * Installs the packs into the active version folder in ascending loadPriority. Every module
     * is extracted and checked against its SHA-1 before anything is written, so a bad archive
     * stops the install with the game folder unchanged. Cached records of other pack types are
     * kept by [retainPackTypes] (null keeps every type), as [PatchEngine.installPackages] does.
     */
    fun installPackages(
        backend: GameFileBackend,
        zipsToInstall: List<File>,
        workDir: File,
        progressCb: ((stage: String, percent: Int) -> Unit)? = null,
        retainPackTypes: Set<String>? = null,
    ): OverlayState {
        require(zipsToInstall.isNotEmpty()) { "Список пакетов для установки пуст" }
        workDir.mkdirs()
        progressCb?.invoke("Чтение ресурсов игры Wuthering Waves...", 5)
        val activeVersion = detectActiveAppVersion(backend)
            ?: throw IOException("Не найдена папка $RES_REL. Запустите игру хотя бы один раз и дождитесь загрузки данных.")

        val sorted = zipsToInstall.map { f -> f to ZipFile(f).use { readZipMeta(it, f.name) } }
            .sortedBy { it.second.loadPriority }
        val incomingTypes = sorted.map { it.second.packType }.toSet()

        val old = readOverlayState(backend)
        val retained = LinkedHashMap<String, OverlayBundleRecord>()
        old?.bundles?.forEach { (name, rec) ->
            val keptByRequest = retainPackTypes == null || rec.packType in retainPackTypes
            if (keptByRequest && rec.packType !in incomingTypes) retained[name] = rec
        }

        // Extract and verify first: (record, extracted file) in the order they will be written.
        val staged = LinkedHashMap<String, Pair<OverlayBundleRecord, File>>()
        val total = sorted.sumOf { it.second.modules.size }.coerceAtLeast(1)
        var step = 0
        try {
            for ((zi, pair) in sorted.withIndex()) {
                val (file, meta) = pair
                ZipFile(file).use { zf ->
                    for ((mi, m) in meta.modules.withIndex()) {
                        step++
                        progressCb?.invoke("Распаковка ${m.name.substringAfterLast('/')}...", 10 + step * 60 / total)
                        // A retained module of another pack type with a higher priority stays.
                        val kept = retained[m.name]
                        if (kept != null && kept.loadPriority > meta.loadPriority) continue
                        val entry = zf.getEntry(m.zipPath) ?: zf.getEntry(m.name)
                            ?: throw IOException("В архиве ${file.name} отсутствует файл ${m.name}")
                        val tmp = File(workDir, "ww_${zi}_${mi}_${m.name.substringAfterLast('/')}")
                        zf.getInputStream(entry).use { inp -> FileOutputStream(tmp).use { inp.copyTo(it, 65536) } }
                        val sha1 = computeFileSha1Upper(tmp)
                        if (m.sha1.length == 40 && !sha1.equals(m.sha1, ignoreCase = true)) {
                            tmp.delete()
                            throw IOException("Ошибка контрольной суммы SHA-1 для ${m.name}")
                        }
                        staged[m.name]?.second?.delete()
                        staged[m.name] = OverlayBundleRecord(
                            m.name, sha1, sha1, tmp.length(), tmp.length(), "", 0, null, null, null,
                            meta.packType, meta.loadPriority, false,
                        ) to tmp
                    }
                }
            }

            progressCb?.invoke("Установка модулей в папку $activeVersion...", 75)
            for ((name, pair) in staged) {
                val cacheRel = "$OVERLAY_CACHE_DIR/$name"
                val targetRel = "$RES_REL/$activeVersion/$name"
                backend.writeFromLocalFile(pair.second, cacheRel)
                if (!backend.copyInternal(cacheRel, targetRel)) {
                    backend.writeFromLocalFile(pair.second, targetRel)
                }
            }
        } finally {
            staged.values.forEach { it.second.delete() }
        }

        // Retained modules follow the game into the active folder; dropped ones are removed.
        if (old != null) {
            for ((name, rec) in old.bundles) {
                val oldTarget = "$RES_REL/${old.patchedVersionId}/$name"
                if (name in staged) {
                    if (old.patchedVersionId != activeVersion) backend.deletePath(oldTarget)
                } else if (name in retained) {
                    if (old.patchedVersionId != activeVersion) {
                        backend.copyInternal("$OVERLAY_CACHE_DIR/$name", "$RES_REL/$activeVersion/$name")
                        backend.deletePath(oldTarget)
                    }
                } else {
                    backend.deletePath(oldTarget)
                    backend.deletePath("$OVERLAY_CACHE_DIR/$name")
                }
            }
        }

        val bundles = LinkedHashMap<String, OverlayBundleRecord>(retained)
        staged.forEach { (name, pair) -> bundles[name] = pair.first }
        val installedPacks = LinkedHashSet<String>()
        retained.values.forEach { installedPacks.add(it.packType) }
        installedPacks.addAll(incomingTypes)
        var voicesCount = if ("voice" in installedPacks && "voice" !in incomingTypes) old?.voicesCount ?: 0 else 0
        for ((_, meta) in sorted) {
            if (meta.packType.equals("voice", ignoreCase = true) || meta.voicesCount > 0) voicesCount = meta.voicesCount
        }
        val versions = sorted.map { it.second.version } + listOfNotNull(old?.modVersion?.takeIf { retained.isNotEmpty() })
        val state = OverlayState(
            modVersion = versions.filter { it.isNotBlank() }.sortedWith { a, b -> compareVersionsDesc(a, b) }.firstOrNull() ?: "1.1",
            voicesCount = voicesCount,
            installedPacks = installedPacks,
            patchedVersionId = activeVersion,
            persSizeAfterPatch = -1L,
            updatedAtEpochSec = System.currentTimeMillis() / 1000L,
            skippedUpstreamChangedCount = 0,
            bundles = bundles,
        )
        backend.writeBytesAtomic(OVERLAY_STATE_REL, PatchEngine.serializeOverlayState(state))
        progressCb?.invoke("Русификатор успешно установлен!", 100)
        return state
    }

    /** Deletes the modules this engine added and its cache; the game's own files stay. */
    fun restoreOriginalFiles(backend: GameFileBackend, onProgress: ((String, Int) -> Unit)? = null) {
        onProgress?.invoke("Удаление модулей русификатора...", 20)
        val state = readOverlayState(backend)
        val bundles = state?.bundles.orEmpty()
        val totalB = bundles.size.coerceAtLeast(1)
        bundles.keys.forEachIndexed { idx, name ->
            onProgress?.invoke("Удаление ${name.substringAfterLast('/')}...", 20 + (idx + 1) * 60 / totalB)
            backend.deletePath("$RES_REL/${state!!.patchedVersionId}/$name")
        }
        backend.deletePath(OVERLAY_CACHE_DIR)
        onProgress?.invoke("Оригинальные файлы полностью восстановлены", 100)
    }

    /**
     * Checks that the modules sit in the active version folder. When the game moved to a newer
     * version folder (or a module is gone), the cached modules are copied there if
     * [autoMigrateAllowed], the old folder's modules removed and the state updated.
     */
    fun fastVerifyAndMigrateIfNeeded(backend: GameFileBackend, autoMigrateAllowed: Boolean): VerifyOutcome {
        val t0 = System.nanoTime()
        fun elapsed() = (System.nanoTime() - t0) / 1_000_000L
        val state = readOverlayState(backend) ?: return VerifyOutcome(false, true, 0, 0, "", elapsed())
        val active = detectActiveAppVersion(backend) ?: return VerifyOutcome(true, false, 0, 0, "", elapsed())
        val inPlace = active == state.patchedVersionId && state.bundles.values.all { rec ->
            backend.statSize("$RES_REL/$active/${rec.name}") == rec.abSize
        }
        if (inPlace) return VerifyOutcome(true, true, 0, 0, active, elapsed())
        if (!autoMigrateAllowed) return VerifyOutcome(true, false, 0, 0, active, elapsed())

        var moved = 0
        for (rec in state.bundles.values.sortedBy { it.loadPriority }) {
            val cacheRel = "$OVERLAY_CACHE_DIR/${rec.name}"
            // Records whose cached module is gone are not moved.
            if (!backend.copyInternal(cacheRel, "$RES_REL/$active/${rec.name}")) continue
            if (state.patchedVersionId != active) backend.deletePath("$RES_REL/${state.patchedVersionId}/${rec.name}")
            moved++
        }
        val refreshed = state.copy(patchedVersionId = active, updatedAtEpochSec = System.currentTimeMillis() / 1000L)
        backend.writeBytesAtomic(OVERLAY_STATE_REL, PatchEngine.serializeOverlayState(refreshed))
        return VerifyOutcome(true, false, moved, 0, active, elapsed())
    }

    private fun computeFileSha1Upper(file: File): String {
        val md = MessageDigest.getInstance("SHA-1")
        val buffer = ByteArray(64 * 1024)
        FileInputStream(file).use { fis ->
            while (true) {
                val read = fis.read(buffer)
                if (read <= 0) break
                md.update(buffer, 0, read)
            }
        }
        return md.digest().joinToString(separator = "") { b -> "%02X".format(b) }
    }
}
