package ru.zenrezo.mobile.patch

import java.io.File
import java.io.IOException
import java.util.HashMap
import java.util.HashSet
import java.util.zip.ZipFile
import org.json.JSONObject
import ru.zenrezo.mobile.model.OverlayBundleRecord
import ru.zenrezo.mobile.model.OverlayState
import ru.zenrezo.mobile.storage.BatchStageCapableBackend
import ru.zenrezo.mobile.storage.ZediAdbManager

object PatchEngine {

    /**
     * Builds one POSIX script that backs up the clean index files and bundles, then copies the
     * extracted bundles and rewritten indexes into the game folder, and runs it in a single
     * backend call. A cached overlay record is kept only when its pack type is in retainPackTypes
     * (null keeps every type). Returns the state that was written as the new cache.
     */
    private fun installPackagesBatched(
        backend: BatchStageCapableBackend,
        sortedZips: List<PreparedZipSpec>,
        onProgress: ((status: String, percent: Int) -> Unit)?,
        retainPackTypes: Set<String>? = null
    ): OverlayState {
        val batchRoot = backend.createFreshLocalStageDir("install")
        try {
            val inDir = File(batchRoot, "in").apply { mkdirs() }
            val outDir = File(batchRoot, "out").apply { mkdirs() }
            val bundlesOutDir = File(outDir, "Bundles").apply { mkdirs() }

            onProgress?.invoke("Чтение индексов игры Arknights...", 5)
            val cacheRel = "zedi_backup/cached_overlay/zedi_overlay_state.json"
            val cleanOriginalsBackupRel = "zedi_backup/clean_originals/backup_origin.json"
            val cleanOriginalsPersRel = "zedi_backup/clean_originals/persistent_res_list.json"
            val cleanOriginalsHotRel = "zedi_backup/clean_originals/hot_update_list.json"
            // Files that are missing are left out of the returned map instead of failing the call.
            // Only the two live index files are required below.
            val staged = backend.stageGameFilesToLocalDir(
                relDataPathList = listOf(
                    "Bundles/persistent_res_list.json",
                    "Bundles/hot_update_list.json",
                    cacheRel,
                    cleanOriginalsBackupRel,
                    cleanOriginalsPersRel,
                    cleanOriginalsHotRel
                ),
                stageInDir = inDir
            )
            val persOriginal = staged["Bundles/persistent_res_list.json"]?.readBytes()
                ?: throw IOException("Не найден Bundles/persistent_res_list.json. Запустите игру хотя бы один раз и дождитесь загрузки данных.")
            val hotOriginal = staged["Bundles/hot_update_list.json"]?.readBytes()
                ?: throw IOException("Не найден Bundles/hot_update_list.json в папке игры.")
            val cacheBytes = staged[cacheRel]
            // A missing cache file means no earlier overlay is known, so everything below is
            // treated as a first install.
            val cacheState = cacheBytes?.let { parseOverlayStateJson(String(it.readBytes(), Charsets.UTF_8)) }
            val cleanVersion = staged[cleanOriginalsBackupRel]?.let {
                runCatching { JSONObject(String(it.readBytes(), Charsets.UTF_8)).optString("versionId", "") }.getOrDefault("")
            }.orEmpty()
            // The version comes from the live hot list, so the clean backups are used only when
            // they were made for this same game version.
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
            // useClean already requires both backups to be non-null.
            val sourcePers = if (useClean) cleanPers!! else persOriginal
            val sourceHot = if (useClean) cleanHot!! else hotOriginal

            val persObject = JSONObject(String(sourcePers, Charsets.UTF_8))
            val hotObject = JSONObject(String(sourceHot, Charsets.UTF_8))
            val manifestName = persObject.optString("manifestName").ifBlank { hotObject.optString("manifestName", "") }
            val persArr = persObject.getJSONArray("abInfos")
            val hotArr = hotObject.getJSONArray("abInfos")

            val originalBundleNames = HashSet<String>(persArr.length() * 2)
            val persIndexByName = HashMap<String, Int>(persArr.length() * 2)
            for (i in 0 until persArr.length()) {
                val o = persArr.getJSONObject(i)
                val name = o.getString("name")
                originalBundleNames.add(name)
                persIndexByName[name] = i
            }
            val hotByName = HashMap<String, JSONObject>(hotArr.length() * 2)
            for (i in 0 until hotArr.length()) {
                val h = hotArr.getJSONObject(i)
                hotByName[h.getString("name")] = h
            }

            val incomingPackTypes = sortedZips.map { it.packType }.toSet()
            val recordsFromCache = linkedMapOf<String, OverlayBundleRecord>()
            // An incoming pack type always replaces cached records of the same type, even when
            // retainPackTypes would keep them.
            cacheState?.bundles?.forEach { (name, old) ->
                val keptByRequest = retainPackTypes == null || retainPackTypes.contains(old.packType)
                val replacedByIncoming = old.packType in incomingPackTypes
                if (keptByRequest && !replacedByIncoming) {
                    recordsFromCache[name] = old
                }
            }

            val appliedBundles = linkedMapOf<String, OverlayBundleRecord>()
            // Records are applied in ascending loadPriority, so for a shared bundle name the
            // higher-priority record, written later, wins.
            recordsFromCache.values.sortedBy { it.loadPriority }.forEach { rec ->
                appliedBundles[rec.name] = rec
                applyRecordToManifestArrays(rec, persArr, persIndexByName, hotByName)
            }

            val seenPackTypes = linkedSetOf<String>()
            recordsFromCache.values.forEach { seenPackTypes.add(it.packType) }
            // The version starts empty when nothing is kept from the cache, so pickHigherVersion
            // then compares only incoming versions.
            var finalModVersion = if (recordsFromCache.isNotEmpty()) cacheState?.modVersion.orEmpty() else ""
            // The cached voice count survives only while a voice pack stays cached and no incoming
            // voice pack replaces it.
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
                    val metaOutName = "meta_${meta.packType}.json"
                    val metaFile = File(outDir, metaOutName)
                    // Without a meta entry, a minimal JSON with pack_type and version is stored
                    // instead of the raw file.
                    val metaBytes = metaEntry?.let { entry ->
                        zf.getInputStream(entry).use { stream -> stream.readBytes() }
                    } ?: JSONObject().put("pack_type", meta.packType).put("version", meta.version).toString(2).toByteArray(Charsets.UTF_8)
                    metaFile.writeBytes(metaBytes)
                    extractedFiles.add(metaOutName)
                    seenPackTypes.add(meta.packType)
                    finalModVersion = pickHigherVersion(finalModVersion, meta.version)
                    // The last matching zip wins. A non-voice pack with voicesCount > 0 also
                    // overwrites the count.
                    if (meta.packType.equals("voice", ignoreCase = true) || meta.voicesCount > 0) {
                        finalVoicesCount = meta.voicesCount
                    }

                    // Progress uses the current zip's bundle count for every zip. Example: 2 zips,
                    // 4 bundles, second zip, bundle index 1 gives step 4+1+1 = 6 of 8, so 10 +
                    // 6*75/8 = 66%.
                    val stepsPerZip = meta.bundles.size.coerceAtLeast(1)
                    meta.bundles.forEachIndexed { bi, bmeta ->
                        val overallStep = (zi * stepsPerZip) + bi + 1
                        val totalOverall = sortedZips.size * stepsPerZip
                        onProgress?.invoke("Распаковка (${bi + 1}/${meta.bundles.size}): ${bmeta.name.substringAfterLast('/')}...", 10 + (overallStep * 75 / totalOverall).coerceIn(0, 75))

                        // A retained record of another pack type with a strictly higher
                        // loadPriority keeps this bundle, and only this bundle is skipped. With
                        // equal priority the incoming one replaces it.
                        recordsFromCache[bmeta.name]?.let { existing ->
                            if (existing.loadPriority > meta.loadPriority) return@forEachIndexed
                        }

                        val entry = zf.getEntry(bmeta.zipPath)
                            ?: zf.getEntry("Bundles/${bmeta.name}")
                            ?: zf.getEntry(bmeta.name)
                            ?: throw IOException("В архиве ${zipFile.name} отсутствует файл ${bmeta.name}")

                        // The cached flag takes precedence because, without clean backups, the
                        // live persistent list already contains bundles added by earlier overlays.
                        val existedInOriginalPers = cacheState?.bundles?.get(bmeta.name)?.hadCleanOriginalInPers
                            ?: originalBundleNames.contains(bmeta.name)

                        // Entry names that resolve outside the Bundles staging directory are
                        // rejected here.
                        val dst = resolveInsideDir(bundlesOutDir, bmeta.name)
                        dst.parentFile?.mkdirs()
                        zf.getInputStream(entry).use { zis ->
                            dst.outputStream().use { fos ->
                                zis.copyTo(fos, 65536)
                            }
                        }
                        val actualSize = dst.length().toLong()
                        val actualMd5Full = computeFileMd5Hex(dst)

                        // Size and MD5 are checked only when the meta gives a positive size and a
                        // 32-character hash.
                        if (bmeta.abSize > 0 && actualSize != bmeta.abSize) {
                            throw IOException("Несовпадение размера ${bmeta.name}: ожидалось ${bmeta.abSize}, получено $actualSize")
                        }
                        if (bmeta.md5Full.length == 32 && !actualMd5Full.equals(bmeta.md5Full, ignoreCase = true)) {
                            throw IOException("Ошибка контрольной суммы MD5 для ${bmeta.name}")
                        }

                        val hotExisting = hotByName[bmeta.name]
                        // Fields missing from the meta fall back to the hot list entry with the
                        // same name.
                        val baseHash = bmeta.baseHash.ifBlank { hotExisting?.optString("hash", "").orEmpty() }
                        val effMd5 = resolveEffectivePersMd5(bmeta.md5, actualMd5Full, bmeta.metaFlag, hotExisting)
                        val totalSize = if (bmeta.totalSize > 0) bmeta.totalSize else actualSize
                        val pid = bmeta.pid ?: hotExisting?.optString("pid", "")?.takeIf { it.isNotEmpty() }
                        val cid = bmeta.cid ?: hotExisting?.takeIf { it.has("cid") }?.optInt("cid")
                        val cat = bmeta.cat ?: hotExisting?.takeIf { it.has("cat") }?.optInt("cat")

                        val applied = OverlayBundleRecord(
                            name = bmeta.name,
                            effectiveMd5 = effMd5,
                            actualMd5 = actualMd5Full,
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

                        appliedBundles[bmeta.name] = applied
                        incomingBundleNames.add(bmeta.name)
                        applyRecordToManifestArrays(applied, persArr, persIndexByName, hotByName)
                    }

                    // The index patch is applied only when the pack names one, a manifest name is
                    // known and the entry exists. The manifest's hot list entry then gets the
                    // extracted file's MD5 and size.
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
                            val idxActualSize = idxOut.length().toLong()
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

            // This fallback is used when neither the cached nor the incoming packs supplied a
            // version.
            if (finalModVersion.isBlank()) {
                finalModVersion = "0.41"
            }

            // These are cached bundles that were not re-applied in this run. The script below
            // restores or deletes their files.
            val removedBundles = cacheState?.bundles?.values?.filter { it.name !in appliedBundles.keys } ?: emptyList()
            // Clean index sources never list overlay-only names, so only the live indexes need
            // them removed. Names that existed originally keep their entries.
            if (!useClean && removedBundles.isNotEmpty()) {
                val dropNames = removedBundles.filter { !it.hadCleanOriginalInPers }.map { it.name }.toSet()
                if (dropNames.isNotEmpty()) {
                    removeNamesFromJsonArrayInPlace(persArr, dropNames)
                }
            }

            onProgress?.invoke("Применение пакетов в папку Arknights...", 90)
            val newPersBytes = persObject.toString().toByteArray(Charsets.UTF_8)
            val newHotBytes = hotObject.toString().toByteArray(Charsets.UTF_8)

            val newCacheState = OverlayState(
                modVersion = finalModVersion,
                voicesCount = finalVoicesCount,
                seenPackTypes = seenPackTypes,
                patchedVersionId = incomingVersion,
                baseManifestBytes = newPersBytes.size,
                patchedAtUnix = System.currentTimeMillis() / 1000,
                rustPayloadBytes = 0,
                bundles = appliedBundles
            )
            val persOutFile = File(outDir, "persistent_res_list.json").also { it.writeBytes(newPersBytes) }
            val hotOutFile = File(outDir, "hot_update_list.json").also { it.writeBytes(newHotBytes) }
            val cacheFile = File(outDir, "zedi_overlay_state.json").also {
                it.writeBytes(serializeOverlayState(newCacheState))
            }

            // A null cache also counts as changed, so a first install always refreshes the clean
            // backups.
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
            // set -e aborts at the first failing command. The index and cache writes at the end
            // therefore run only if every earlier copy succeeded.
            sb.append("set -e\n")
            sb.append("mkdir -p ").append(q(cleanDirAbs)).append(' ').append(q(cachedDirAbs)).append('\n')

            // For the same version, an existing backup is never overwritten. For a changed
            // version, the live files replace the backup, and backup_origin.json records the new
            // versionId for the next run's check.
            if (!versionChangedForCleanBackup) {
                sb.append("if [ ! -f ").append(q("$cleanDirAbs/persistent_res_list.json")).append(" ]; then\n")
                sb.append("  cp -f ").append(q("$targetAbs/Bundles/persistent_res_list.json")).append(' ').append(q("$cleanDirAbs/persistent_res_list.json")).append('\n')
                sb.append("  cp -f ").append(q("$targetAbs/Bundles/hot_update_list.json")).append(' ').append(q("$cleanDirAbs/hot_update_list.json")).append('\n')
                sb.append("  cp -f ").append(q(cleanBackupMetaFile.localPath())).append(' ').append(q("$cleanDirAbs/backup_origin.json")).append('\n')
                sb.append("fi\n")
            } else {
                sb.append("cp -f ").append(q("$targetAbs/Bundles/persistent_res_list.json")).append(' ').append(q("$cleanDirAbs/persistent_res_list.json")).append('\n')
                sb.append("cp -f ").append(q("$targetAbs/Bundles/hot_update_list.json")).append(' ').append(q("$cleanDirAbs/hot_update_list.json")).append('\n')
                sb.append("cp -f ").append(q(cleanBackupMetaFile.localPath())).append(' ').append(q("$cleanDirAbs/backup_origin.json")).append('\n')
            }

            if (manifestName.isNotBlank()) {
                // The original manifest bundle is backed up only once, and only if the game has
                // it.
                sb.append("if [ ! -f ").append(q("$cleanDirAbs/$manifestName")).append(" ] && [ -f ").append(q("$targetAbs/Bundles/$manifestName")).append(" ]; then\n")
                sb.append("  cp -f ").append(q("$targetAbs/Bundles/$manifestName")).append(' ').append(q("$cleanDirAbs/$manifestName")).append('\n')
                sb.append("fi\n")
            }

            // A saved clean copy is restored and then removed. A bundle the original list never
            // had is deleted instead.
            removedBundles.forEach { rec ->
                val tgtRel = "$targetAbs/Bundles/${rec.name}"
                val cachedRel = "$cachedDirAbs/Bundles/${rec.name}"
                val cleanRel = "$cleanDirAbs/Bundles/${rec.name}"
                sb.append("rm -f ").append(q(cachedRel)).append('\n')
                sb.append("if [ -f ").append(q(cleanRel)).append(" ]; then\n")
                sb.append("  mkdir -p ").append(q(tgtRel.substringBeforeLast('/'))).append(" && cp -f ").append(q(cleanRel)).append(' ').append(q(tgtRel)).append(" && rm -f ").append(q(cleanRel)).append('\n')
                if (!rec.hadCleanOriginalInPers) {
                    sb.append("else\n")
                    sb.append("  rm -f ").append(q(tgtRel)).append('\n')
                }
                sb.append("fi\n")
            }

            // Cached meta files for pack types no longer present are removed.
            listOf("text", "voice").forEach { pt ->
                if (pt !in seenPackTypes) {
                    sb.append("rm -f ").append(q("$cachedDirAbs/meta_$pt.json")).append('\n')
                }
            }

            incomingBundleNames.forEach { name ->
                val applied = appliedBundles[name] ?: return@forEach
                val srcStage = File(bundlesOutDir, name).localPath()
                val tgt = "$targetAbs/Bundles/$name"
                val cached = "$cachedDirAbs/Bundles/$name"
                val clean = "$cleanDirAbs/Bundles/$name"

                // Only bundles the game originally had get a clean copy, taken once before the
                // first overwrite.
                if (applied.hadCleanOriginalInPers) {
                    sb.append("if [ ! -f ").append(q(clean)).append(" ] && [ -f ").append(q(tgt)).append(" ]; then\n")
                    sb.append("  mkdir -p ").append(q(clean.substringBeforeLast('/'))).append('\n')
                    sb.append("  cp -f ").append(q(tgt)).append(' ').append(q(clean)).append('\n')
                    sb.append("fi\n")
                }
                sb.append("mkdir -p ").append(q(cached.substringBeforeLast('/'))).append(' ').append(q(tgt.substringBeforeLast('/'))).append('\n')
                // The staged file goes to the cache directory first and then into the game folder.
                // It is removed only after the second copy succeeds.
                sb.append("cp -f ").append(q(srcStage)).append(' ').append(q(cached)).append('\n')
                sb.append("cp -f ").append(q(cached)).append(' ').append(q(tgt)).append(" && rm -f ").append(q(srcStage)).append('\n')
            }

            // The patched manifest bundle is copied after all other bundles.
            if (lastPatchedBundleName != null) {
                val manifestBundle = File(bundlesOutDir, lastPatchedBundleName!!).localPath()
                val tgt = "$targetAbs/Bundles/$lastPatchedBundleName"
                val cached = "$cachedDirAbs/Bundles/$lastPatchedBundleName"
                sb.append("mkdir -p ").append(q(cached.substringBeforeLast('/'))).append('\n')
                sb.append("cp -f ").append(q(manifestBundle)).append(' ').append(q(cached)).append('\n')
                sb.append("cp -f ").append(q(cached)).append(' ').append(q(tgt)).append(" && rm -f ").append(q(manifestBundle)).append('\n')
            }

            extractedFiles.forEach { fname ->
                val stageMeta = File(outDir, fname).localPath()
                sb.append("cp -f ").append(q(stageMeta)).append(' ').append(q("$cachedDirAbs/$fname")).append('\n')
            }

            // Indexes and cache state are written last, each through a temp file and mv, so every
            // file is replaced in one rename. The cache records the new state only after all
            // bundle copies have finished.
            sb.append("cp -f ").append(q(persOutFile.localPath())).append(' ').append(q("$targetAbs/Bundles/persistent_res_list.json.zedi_tmp")).append(" && mv -f ").append(q("$targetAbs/Bundles/persistent_res_list.json.zedi_tmp")).append(' ').append(q("$targetAbs/Bundles/persistent_res_list.json")).append('\n')
            sb.append("cp -f ").append(q(hotOutFile.localPath())).append(' ').append(q("$targetAbs/Bundles/hot_update_list.json.zedi_tmp")).append(" && mv -f ").append(q("$targetAbs/Bundles/hot_update_list.json.zedi_tmp")).append(' ').append(q("$targetAbs/Bundles/hot_update_list.json")).append('\n')
            sb.append("cp -f ").append(q(cacheFile.localPath())).append(' ').append(q("$targetAbs/$cacheRel.zedi_tmp")).append(" && mv -f ").append(q("$targetAbs/$cacheRel.zedi_tmp")).append(' ').append(q("$targetAbs/$cacheRel")).append('\n')
            sb.append("echo ZEDI_BATCH_APPLY_OK\n")

            backend.executeBatchPosixScript(sb.toString(), batchRoot, timeoutSeconds = 150L)
            onProgress?.invoke("Русификатор успешно установлен!", 100)
            return newCacheState
        } finally {
            try {
                // Cleanup errors are swallowed so they never replace the returned state or an
                // exception already in flight.
                batchRoot.deleteRecursively()
            } catch (_: Throwable) {}
        }
    }

    private fun q(s: String): String = ZediAdbManager.shellQuote(s)

    /**
     * Canonical paths resolve ".." and symlinks. The result must lie strictly below base, so a
     * name that resolves to base itself is also rejected.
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
     * Forward slashes keep local paths usable inside the POSIX script.
     */
    private fun File.localPath(): String = absolutePath.replace('\\', '/')

}
