package ru.zenrezo.mobile.patch

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import org.json.JSONObject
import ru.zenrezo.mobile.model.OverlayBundleRecord
import ru.zenrezo.mobile.model.OverlayState
import ru.zenrezo.mobile.storage.GameFileBackend

object PatchEngine {

    /**
     * Стандартная установка: читает индексы игры, накладывает пакеты из ZIP-архивов,
     * записывает обновлённые списки и сохраняет новое состояние оверлея.
     */
    private fun installPackagesStandard(
        backend: GameFileBackend,
        installZips: List<PreparedZipSpec>,
        tempWorkDir: File,
        progress: ((String, Int) -> Unit)?,
        retainPackTypesFromPostCncMods: Set<String>?,
    ): OverlayState {
        tempWorkDir.mkdirs()
        progress?.invoke("Чтение индексов игры Arknights...", 5)

        val persBytes = backend.readBytes("Bundles/persistent_res_list.json")
            ?: throw IOException("Не найден Bundles/persistent_res_list.json. Запустите игру хотя бы один раз и дождитесь загрузки данных.")
        val hotBytes = backend.readBytes("Bundles/hot_update_list.json")
            ?: throw IOException("Не найден Bundles/hot_update_list.json в папке игры.")

        val gameUpstreamVersionId = JSONObject(String(hotBytes, Charsets.UTF_8)).optString("versionId", "")
        val old = readOverlayState(backend)
        val backupVer = backend.readBytes("zedi_backup/clean_originals/backup_origin.json")?.let { b ->
            runCatching { JSONObject(String(b, Charsets.UTF_8)).optString("versionId", "") }.getOrDefault("")
        } ?: ""
        // Clean index copies are used only when the backup was taken for the same upstream
        // versionId. Otherwise both stay null and the install starts from the files currently on
        // disk.
        val clearPers = if (old != null && backupVer == gameUpstreamVersionId) {
            backend.readBytes("zedi_backup/clean_originals/persistent_res_list.json")
        } else {
            null
        }
        val clearHot = if (old != null && backupVer == gameUpstreamVersionId) {
            backend.readBytes("zedi_backup/clean_originals/hot_update_list.json")
        } else {
            null
        }

        // Игра уже пропатчена для той же версии и есть чистые копии индексов — накладываем на них.
        val incrementalPatch =
            old != null &&
                gameUpstreamVersionId.isNotEmpty() &&
                old.patchedVersionId == gameUpstreamVersionId &&
                clearPers != null &&
                clearHot != null

        // In incremental mode the overlay is rebuilt on top of the clean originals, so entries
        // patched by an earlier install are not patched a second time.
        val basePers = if (incrementalPatch) clearPers!! else persBytes
        val baseHot = if (incrementalPatch) clearHot!! else hotBytes

        val pers = JSONObject(String(basePers, Charsets.UTF_8))
        val hot = JSONObject(String(baseHot, Charsets.UTF_8))

        val manifestIdxName = pers.optString("manifestName").ifBlank {
            hot.optString("manifestName", "")
        }
        // This receives the index bytes exactly as read from disk, not basePers or baseHot.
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

        val oldPersistentNames = HashSet<String>()
        val persNameToObjIndex = HashMap<String, Int>()
        for (i in 0 until persArr.length()) {
            val nm = persArr.getJSONObject(i).getString("name")
            oldPersistentNames.add(nm)
            persNameToObjIndex[nm] = i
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
                // A null filter keeps every old pack type. Any type being installed now is always
                // dropped here, so the new archive replaces that whole type instead of merging
                // with it.
                val inScope = retainPackTypesFromPostCncMods == null || v.packType in retainPackTypesFromPostCncMods
                val willCover = v.packType in installingTypes
                if (!inScope || willCover) continue
                bundlesMap[k] = v
            }
        }

        val resultBundles = LinkedHashMap<String, OverlayBundleRecord>()
        // Records are applied in ascending loadPriority, so a higher-priority record is written
        // last and wins in the manifest arrays.
        for (rec in bundlesMap.values.sortedBy { it.loadPriority }) {
            resultBundles[rec.name] = rec
            applyRecordToManifestArrays(rec, persArr, persNameToObjIndex, hotByName)
        }

        val installedTypes = LinkedHashSet<String>()
        for (rec in bundlesMap.values) {
            installedTypes.add(rec.packType)
        }
        // The old modVersion is kept only if at least one old bundle survives the filter.
        var modVersion = if (bundlesMap.isNotEmpty() && old != null) old.modVersion else ""
        // The old voice count is kept only when a retained voice pack will not be replaced by this
        // install.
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
                // packType becomes part of the meta_<packType>.json path below, so it must pass
                // the same path check as bundle names.
                requireBundleRelativePath(meta.packType)
                val metaBytes = if (metaEntry != null) {
                    zf.getInputStream(metaEntry).use { it.readBytes() }
                } else {
                    JSONObject().put("pack_type", meta.packType)
                        .put("version", meta.version)
                        .toString(2)
                        .toByteArray(Charsets.UTF_8)
                }
                backend.writeBytesAtomic("zedi_backup/cached_overlay/meta_${meta.packType}.json", metaBytes)
                installedTypes.add(meta.packType)
                modVersion = pickHigherVersion(modVersion, meta.version)
                if (meta.packType.equals("voice", ignoreCase = true) || meta.voicesCount > 0) {
                    voicesCount = meta.voicesCount
                }

                // The minimum of 1 avoids a division by zero for an archive with no bundles.
                // Example: with 2 archives of 4 bundles each, the first bundle of the second
                // archive gives (1*4+0+1)*76/8+12 = 59. When archives differ in size the result
                // can leave the range, which is why it is clamped.
                val perZipSteps = meta.bundles.size.coerceAtLeast(1)
                for ((bundleIx, entry) in meta.bundles.withIndex()) {
                    requireBundleRelativePath(entry.name)
                    // Прогресс распределяется в диапазоне 12..88 по всем bundle всех архивов
                    val pct = (zipIx * perZipSteps + bundleIx + 1) * 76 / (zipCount * perZipSteps) + 12
                    progress?.invoke("Установка ${entry.name.substringAfterLast('/')}...", pct.coerceIn(12, 88))

                    // Оставшийся оверлей с большим приоритетом не перезаписывается
                    val existing = bundlesMap[entry.name]
                    // Only retained bundles of other pack types can block this one. On equal
                    // priority the new archive wins.
                    if (existing != null && existing.loadPriority > meta.loadPriority) continue

                    // The lookup order is the zipPath from meta, then Bundles/<name>, then the
                    // bare name.
                    val zipEntry = zf.getEntry(entry.zipPath)
                        ?: zf.getEntry("Bundles/${entry.name}")
                        ?: zf.getEntry(entry.name)
                        ?: throw IOException("В архиве ${file.name} отсутствует файл ${entry.name}")
                    val relUnityDest = "Bundles/${entry.name}"
                    val relOrigBackup = "zedi_backup/clean_originals/Bundles/${entry.name}"

                    // The flag from the previous record is preferred. This way a bundle that the
                    // overlay itself added stays marked as having no original across reinstalls.
                    val hadCleanOriginalInPers = old?.bundles?.get(entry.name)?.hadCleanOriginalInPers
                        ?: oldPersistentNames.contains(entry.name)
                    // The clean original is copied once only. An existing backup is never
                    // overwritten with an already patched file.
                    if (hadCleanOriginalInPers && !backend.exists(relOrigBackup) && backend.exists(relUnityDest)) {
                        backend.copyInternal(relUnityDest, relOrigBackup)
                    }

                    // bundleIx is part of the name so bundles with the same file name in different
                    // folders don't share a temp file.
                    val fTmp = File(tempWorkDir, "extract_${bundleIx}_${entry.name.substringAfterLast('/')}")
                    zf.getInputStream(zipEntry).use { inp ->
                        FileOutputStream(fTmp).use { outp -> inp.copyTo(outp, 65536) }
                    }
                    val abSz = fTmp.length()
                    val md5Actual = computeFileMd5Hex(fTmp)
                    // Each check is skipped when meta gives no size (0 or less) or no 32-character
                    // MD5. A mismatch aborts the install before the index files are written.
                    if (entry.abSize > 0L && abSz != entry.abSize) {
                        fTmp.delete()
                        throw IOException("Несовпадение размера ${entry.name}: ожидалось ${entry.abSize}, получено $abSz")
                    }
                    if (entry.md5Full.length == 32 && !md5Actual.equals(entry.md5Full, ignoreCase = true)) {
                        fTmp.delete()
                        throw IOException("Ошибка контрольной суммы MD5 для ${entry.name}")
                    }

                    val relOverlayCache = "zedi_backup/cached_overlay/Bundles/${entry.name}"
                    backend.writeFromLocalFile(fTmp, relOverlayCache)
                    // If the internal copy fails, the destination is written directly from the
                    // extracted temp file.
                    if (!backend.copyInternal(relOverlayCache, relUnityDest)) {
                        backend.writeFromLocalFile(fTmp, relUnityDest)
                    }
                    fTmp.delete()

                    val hp = hotByName[entry.name]
                    val baseH = entry.baseHash.ifBlank { hp?.optString("hash", "") ?: "" }
                    val srcPers = resolveEffectivePersMd5(entry.md5, md5Actual, entry.metaFlag, hp)
                    val rec = OverlayBundleRecord(
                        entry.name,
                        srcPers,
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
                    applyRecordToManifestArrays(rec, persArr, persNameToObjIndex, hotByName)
                }

                // Пропатченный файл манифеста (.idx) из архива
                val idxPatchZipPath = meta.idxPatchZipPath
                // The patched .idx is used only when meta names it and the manifest name is known.
                // If the entry is missing from the archive, this step is skipped.
                if (!idxPatchZipPath.isNullOrBlank() && manifestIdxName.isNotBlank()) {
                    val idxEntry = zf.getEntry(idxPatchZipPath)
                    if (idxEntry != null) {
                        val fidx = File(tempWorkDir, "patched_manifest.idx")
                        zf.getInputStream(idxEntry).use { inp ->
                            FileOutputStream(fidx).use { outp -> inp.copyTo(outp, 65536) }
                        }
                        val idxLen = fidx.length()
                        val mdIdx = computeFileMd5Hex(fidx)
                        val canonUnity = "Bundles/$manifestIdxName"
                        val cacheIdx = "zedi_backup/cached_overlay/Bundles/$manifestIdxName"
                        backend.writeFromLocalFile(fidx, cacheIdx)
                        if (!backend.copyInternal(cacheIdx, canonUnity)) {
                            backend.writeFromLocalFile(fidx, canonUnity)
                        }
                        fidx.delete()
                        // The hot_update entry for the manifest gets the new MD5 and size so they
                        // match the replaced file.
                        hotByName[manifestIdxName]?.let { ho ->
                            ho.put("md5", mdIdx)
                            ho.put("abSize", idxLen)
                        }
                    }
                }
            }
        }

        if (modVersion.isBlank()) {
            modVersion = "0.41"
        }

        // Bundle прошлой установки, которые больше не входят в оверлей: восстанавливаем оригиналы
        val removedBundles = old?.bundles?.values?.filter { !resultBundles.containsKey(it.name) } ?: emptyList()
        // For each removed bundle, the clean original is restored if one exists. Otherwise the
        // file is deleted only if the overlay added it, meaning there was no original.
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

        for (packType in listOf("text", "voice")) {
            if (packType !in installedTypes) {
                backend.deletePath("zedi_backup/cached_overlay/meta_$packType.json")
            }
        }

        // In incremental mode persArr already comes from the clean originals, so names the overlay
        // added are absent and need no removal.
        if (!incrementalPatch && removedBundles.isNotEmpty()) {
            val addedNames = removedBundles.filter { !it.hadCleanOriginalInPers }.map { it.name }.toSet()
            if (addedNames.isNotEmpty()) {
                removeNamesFromJsonArrayInPlace(persArr, addedNames)
            }
        }

        progress?.invoke("Обновление манифестов ресурсов...", 93)

        // Both indexes are written before the state file, and the state records the size of the
        // written persistent list.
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
        backend.writeBytesAtomic("zedi_backup/cached_overlay/zedi_overlay_state.json", serializeOverlayState(finalState))
        progress?.invoke("Русификатор успешно установлен!", 100)
        return finalState
    }

    /**
     * Empty names, absolute paths and any ".." segment are rejected for both separator kinds.
     */
    private fun requireBundleRelativePath(name: String): String {
        if (name.isEmpty() || name.startsWith("/") || name.startsWith("\\") ||
            name.split('/', '\\').any { it == ".." }
        ) {
            throw IOException("Недопустимое имя файла в архиве: $name")
        }
        return name
    }
}
