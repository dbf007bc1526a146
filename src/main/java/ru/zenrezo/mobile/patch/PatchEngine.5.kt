package ru.zenrezo.mobile.patch

import java.io.File
import java.io.IOException
import java.util.zip.ZipFile
import kotlin.text.Charsets
import kotlin.text.Regex
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import ru.zenrezo.mobile.model.OverlayBundleRecord
import ru.zenrezo.mobile.model.OverlayState
import ru.zenrezo.mobile.model.PatchBundleEntry
import ru.zenrezo.mobile.model.PatchMeta
import ru.zenrezo.mobile.storage.BatchStageCapableBackend
import ru.zenrezo.mobile.storage.GameFileBackend
import ru.zenrezo.mobile.storage.ZediAdbManager

object PatchEngine {
    private val UTF8 = Charsets.UTF_8

    private val VERSION_ID_FAST_RE = Regex("\"versionId\"\\s*:\\s*\"([^\"]+)\"")

    private fun fastReapplyShellQuote(s: String): String =
        ZediAdbManager.shellQuote(s)

    private fun fastReapplyPosixPath(f: File): String =
        f.absolutePath.replace('\\', '/')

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
                val roots = backend.stageGameFilesToLocalDir(stageRel, File(callerStage, ""))
                val oldState = roots["zedi_backup/cached_overlay/zedi_overlay_state.json"]
                    ?.let { parseOverlayStateJson(String(it.readBytes(), UTF8)) }
                val backupObj = roots["zedi_backup/clean_originals/backup_origin.json"]
                    ?.let { JSONObject(String(it.readBytes(), UTF8)) }
                val backupVer = backupObj?.optString("versionId", "").orEmpty()
                val manifestIdxName = backupObj?.optString("manifestName", "").orEmpty()

                // Версию текущей игры берём из первых 256 байт индекса
                var currentGameVersion = ""
                roots["Bundles/hot_update_list.json"]?.let { f ->
                    String(f.readBytes().take(256).toByteArray(), UTF8)
                        .let { prefix ->
                            VERSION_ID_FAST_RE.find(prefix)?.groupValues?.getOrNull(1)?.let { currentGameVersion = it }
                        }
                }

                val base = backend.targetRootAbsPath.replace('\\', '/').trimEnd(*charArrayOf())
                val bundlesTail = "${base}/zedi_backup/clean_originals"
                val cachedTail = "${base}/zedi_backup/cached_overlay"

                val sb = StringBuilder(8192)
                sb.appendLine("set -e")
                oldState?.bundles?.values?.forEach { rec ->
                    val cleanSrc = "$bundlesTail/Bundles/${rec.name}"
                    val dest = "${base}/Bundles/${rec.name}"
                    sb.appendLine("${restoreShellQuote(cleanSrc)} ]; then")
                    sb.appendLine(
                        "${restoreShellQuote(dest.substringBeforeLast('/'))}${restoreShellQuote(cleanSrc)} ${restoreShellQuote(dest)}",
                    )
                    if (!rec.hadCleanOriginalInPers) {
                        sb.appendLine(restoreShellQuote(dest))
                    }
                    sb.append("")
                }
                if (backupVer.isNotEmpty() && backupVer == currentGameVersion) {
                    sb.append(
                        "${restoreShellQuote("$bundlesTail/persistent_res_list.json")}${restoreShellQuote("$bundlesTail/persistent_res_list.json")} " +
                            restoreShellQuote("${base}/Bundles/persistent_res_list.json"),
                    )
                    sb.append(
                        "${restoreShellQuote("$bundlesTail/hot_update_list.json")}${restoreShellQuote("$bundlesTail/hot_update_list.json")} " +
                            restoreShellQuote("${base}/Bundles/hot_update_list.json"),
                    )
                    if (manifestIdxName.isNotBlank()) {
                        sb.append(
                            "${restoreShellQuote("$bundlesTail/$manifestIdxName")}${restoreShellQuote("$bundlesTail/$manifestIdxName")} " +
                                restoreShellQuote("${base}/Bundles/$manifestIdxName"),
                        )
                    }
                }
                sb.appendLine("${restoreShellQuote(cachedTail)} ${restoreShellQuote(bundlesTail)}")
                sb.appendLine("echo ZEDI_BATCH_APPLY_OK")

                onProgress?.invoke("Завершение восстановления...", 80)
                backend.executeBatchPosixScript(sb.toString(), callerStage, 60)
                onProgress?.invoke("Оригинальные файлы полностью восстановлены", 100)
            } finally {
                try {
                    callerStage.deleteRecursively()
                } catch (_: Throwable) {
                }
            }
            return
        }

        val oldState = readOverlayState(backend)

        val bundles = oldState?.bundles.orEmpty()
        val totalB = bundles.size.coerceAtLeast(1)
        bundles.values.forEachIndexed { idx, rec ->
            val p1 = 15 + ((idx + 1) * 65 / totalB)
            onProgress?.invoke("Восстановление ${rec.name.substringAfterLast('/') }...", p1)
            val cleanRel = "zedi_backup/clean_originals/Bundles/${rec.name}"
            val rel = "Bundles/${rec.name}"
            if (backend.exists(cleanRel)) {
                backend.copyInternal(cleanRel, rel)
            } else if (!rec.hadCleanOriginalInPers) {
                backend.deletePath(rel)
            }
        }

        onProgress?.invoke("Восстановление оригинальных индексов...", 88)
        val backupData = backend.readBytes("zedi_backup/clean_originals/backup_origin.json")
        val backupVersion = backupData?.let { runCatching { JSONObject(String(it, UTF8)).optString("versionId", "") }.getOrDefault("") }.orEmpty()
        val manifestIdxName = backupData
            ?.let { runCatching { JSONObject(String(it, UTF8)).optString("manifestName", "") }.getOrDefault("") }
            .orEmpty()
        val currentHot = backend.readHeadUtf8("Bundles/hot_update_list.json", 192).orEmpty()
        val currentGameVersion = VERSION_ID_FAST_RE
            .find(currentHot)?.groupValues?.getOrNull(1).orEmpty()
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
        backend.deletePath("zedi_backup/cached_overlay")
        backend.deletePath("zedi_backup/clean_originals")
        onProgress?.invoke("Оригинальные файлы полностью восстановлены", 100)
    }

    private fun restoreShellQuote(s: String): String =
        ZediAdbManager.shellQuote(s)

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
                meta.toString(2).toByteArray(UTF8),
            )
        }
    }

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
        return metaMd5.ifBlank { actualMd5Full }
    }

    @Throws(JSONException::class)
    private fun applyRecordToManifestArrays(
        rec: OverlayBundleRecord,
        persArr: JSONArray,
        persIndexByName: MutableMap<String, Int>,
        hotByName: Map<String, JSONObject>,
    ) {
        val hotRef = hotByName[rec.name]
        val upstreamHash = hotRef?.optString("hash", "")?.ifBlank { rec.baseHash } ?: rec.baseHash.ifBlank { rec.md5 }
        val idx = persIndexByName[rec.name]
        if (idx != null) {
            val o = persArr.getJSONObject(idx)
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
            val metaVal = rec.metaFlag.takeIf { it != 0 } ?: hotRef?.optInt("meta").takeIf { hotRef?.has("meta") == true } ?: 0
            if (pid != null) o.put("pid", pid)
            if (cid != null) o.put("", cid)
            if (cat != null) o.put("", cat)
            if (metaVal != 0) o.put("meta", metaVal)
            persIndexByName[rec.name] = persArr.length()
            persArr.put(o)
        }
        hotRef?.let { h ->
            h.put("", rec.md5)
            h.put("abSize", rec.abSize)
            h.put("totalSize", rec.totalSize)
        }
    }

    private fun synthesizeFallbackMetaFromZip(zf: ZipFile, fileName: String): PatchMeta {
        val locale = if (fileName.contains("voice", ignoreCase = true)) "voice" else "text"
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
        return PatchMeta(
            1,
            "arknights",
            "com.YoStarEN.Arknights",
            locale,
            if (locale == "voice") 20 else 10,
            "0.40",
            "",
            "",
            if (locale == "voice") 38500 else 0,
            "",
            bundles,
            null,
        )
    }
}
