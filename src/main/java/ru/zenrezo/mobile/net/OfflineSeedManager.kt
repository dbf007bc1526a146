/*
 * Decides where each text and voice zip of a game comes from before install, and checks bundled
 * seed zips against the server manifest by SHA-256. resolveGamePackages first tries to fetch the
 * live manifest. Whether that works picks one of two source orders for each requested pack, and a
 * nested resolver appends at most one ResolvedPackageItem per pack to a shared list. Seed zips are
 * streamed out of an OfflineSeedSource into a stage directory while being hashed. USB packages are
 * used in place or pulled through a caller-supplied copy callback, and downloads go through an
 * injectable downloader. Seed hashes are kept in a process-wide map only when the source supplies
 * an immutable cache key.
 */
package ru.zenrezo.mobile.net

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipFile

import ru.zenrezo.mobile.model.InstallMode
import ru.zenrezo.mobile.model.RemoteManifestSnapshot
import ru.zenrezo.mobile.model.RemotePkgSpec
import ru.zenrezo.mobile.storage.StagedUsbPackage
import ru.zenrezo.mobile.util.ZediLogger

/**
 * Centralizes the "secure offline" install flow shared across games.
 *
 * Responsibilities:
 *   • Per-game package routing (see [routingForGame]).
 *   • Inspecting the bundled `assets/offline_seed/` directory and verifying
 *     cached SHA-256 values against the live server manifest.
 *   • Resolving package sources in priority order:
 *       Server reachable:
 *         1. Bundled offline seed (SHA-256 verified against live manifest)
 *         2. Staged USB package (direct file or pulled via ADB)
 *         3. Live server download
 *       Server unreachable:
 *         1. Bundled offline seed (offline fallback)
 *         2. Staged USB package
 *         3. Previously downloaded package in the download directory
 */
object OfflineSeedManager {

    const val OFFLINE_SEED_ASSET_DIR = "offline_seed"

    /**
     * Per-game package routing: offline seed asset names + fallback download URLs.
     * Asset names are the exact filenames in `offline_seed/` bundled into the APK.
     */
    data class GamePackageRouting(
        val gameId: String,
        val textZipName: String,
        val voiceZipName: String,
        val defaultTextUrl: String,
        val defaultVoiceUrl: String
    )

    /**
     * Resolve per-game offline-seed + CDN routing. Unknown gameIds fall back
     * to `arknights`.
     */
    fun routingForGame(gameId: String): GamePackageRouting = when (gameId) {
        "wuthering_waves" -> GamePackageRouting(
            gameId = "wuthering_waves",
            textZipName = "wuthering_waves_android_text_ru.zip",
            voiceZipName = "wuthering_waves_android_voice_ru.zip",
            defaultTextUrl = "https://cdn.example/wuthering_waves_android_text_ru.zip",
            defaultVoiceUrl = "https://cdn.example/wuthering_waves_android_voice_ru.zip"
        )
        "arknights" -> GamePackageRouting(
            gameId = "arknights",
            textZipName = "arknights_android_text_ru.zip",
            voiceZipName = "arknights_android_voice_ru.zip",
            defaultTextUrl = "https://cdn.example/arknights_android_text_ru.zip",
            defaultVoiceUrl = "https://cdn.example/arknights_android_voice_ru.zip"
        )
        else -> GamePackageRouting(
            gameId = "arknights",
            textZipName = "arknights_android_text_ru.zip",
            voiceZipName = "arknights_android_voice_ru.zip",
            defaultTextUrl = "https://cdn.example/arknights_android_text_ru.zip",
            defaultVoiceUrl = "https://cdn.example/arknights_android_voice_ru.zip"
        )
    }

    /**
     * Maps "<immutableCacheKey>/<fileName>" to the hex digest computed for that entry. Entries are
     * never removed, and the map is shared by every caller in the process.
     */
    private val immutableShaCache = ConcurrentHashMap<String, String>()

    /**
     * Returns the SHA-256 hex of a seed entry by reading the whole stream. The result is memoized
     * only when the source exposes an immutable cache key. Without a key, every call hashes the
     * entry again. Two threads that miss the cache together both hash the entry and both store
     * their result.
     */
    fun getSeedSha256(source: OfflineSeedSource, fileName: String): String {
        // For example, key "k1" and file "a.zip" give "k1/a.zip". A null key from the source
        // leaves cacheKey null and turns caching off.
        val cacheKey = source.immutableCacheKey?.let { "$it/$fileName" }
        if (cacheKey != null) {
            immutableShaCache[cacheKey]?.let { return it }
            val computed = source.openStream(fileName).use { stream ->
                ZediNetworkClient.computeSha256Hex(stream)
            }
            immutableShaCache[cacheKey] = computed
            return computed
        }
        return source.openStream(fileName).use { stream ->
            ZediNetworkClient.computeSha256Hex(stream)
        }
    }

    /**
     * Inspect the bundled offline seed for Arknights.
     */
    fun inspectArknightsSeedStatus(source: OfflineSeedSource, remoteManifest: RemoteManifestSnapshot?): SeedInspectionSummary {
        // Thin wrapper that fixes gameId to "arknights" and otherwise behaves exactly like
        // inspectSeedStatus.
        return inspectSeedStatus("arknights", source, remoteManifest)
    }

    /**
     * Builds a SeedInspectionSummary from the seed entries named by the game's routing. The last
     * two fields are tri-state: null when that seed is absent or the manifest gives no
     * 64-character hash, otherwise whether the local and remote hashes match.
     */
    fun inspectSeedStatus(gameId: String, source: OfflineSeedSource, remoteManifest: RemoteManifestSnapshot?): SeedInspectionSummary {
        val routing = routingForGame(gameId)
        val hasText = source.exists(routing.textZipName)
        val hasVoice = source.exists(routing.voiceZipName)
        // When neither zip is bundled, it returns an all-empty summary without hashing anything or
        // reading the manifest.
        if (!hasText && !hasVoice) {
            return SeedInspectionSummary(
                false,
                false,
                0L,
                "",
                "",
                null,
                null
            )
        }

        // Hashing reads the full zip, so this can be slow the first time. Repeat calls are cheap
        // only if getSeedSha256 can cache.
        val textSha = if (hasText) getSeedSha256(source, routing.textZipName) else ""
        val voiceSha = if (hasVoice) getSeedSha256(source, routing.voiceZipName) else ""
        // A size the source does not declare counts as 0. The reported total is then only the sum
        // of the known sizes.
        val textSize = if (hasText) (source.declaredSizeBytes(routing.textZipName) ?: 0L) else 0L
        val voiceSize = if (hasVoice) (source.declaredSizeBytes(routing.voiceZipName) ?: 0L) else 0L

        // A null manifest, a missing spec or a missing hash all become "". That fails the
        // 64-character check below, so the match field stays null.
        val remoteTextSha = remoteManifest?.textPkgFor(routing.gameId)?.sha256?.trim() ?: ""
        val remoteVoiceSha = remoteManifest?.voicePkgFor(routing.gameId)?.sha256?.trim() ?: ""

        return SeedInspectionSummary(
            hasText,
            hasVoice,
            textSize + voiceSize,
            textSha,
            voiceSha,
            if (hasText && remoteTextSha.length == 64) {
                // The comparison ignores case, so an uppercase remote hex still matches a
                // lowercase local digest.
                textSha.equals(remoteTextSha, ignoreCase = true)
            } else null,
            if (hasVoice && remoteVoiceSha.length == 64) {
                voiceSha.equals(remoteVoiceSha, ignoreCase = true)
            } else null
        )
    }

    /**
     * Arknights-specific entry point that passes every argument, defaults included, straight to
     * resolveGamePackages.
     */
    fun resolveArknightsPackages(
        mode: InstallMode,
        dlDir: File,
        seedStageDir: File,
        seedSource: OfflineSeedSource,
        stagedUsbPackages: Map<String, StagedUsbPackage> = emptyMap(),
        copyAdbRemoteToLocal: ((String, File) -> Boolean)? = null,
        fetchLiveManifest: () -> RemoteManifestSnapshot? = { ZediNetworkClient.fetchManifest() },
        downloadPackage: (String, File, String, (DownloadProgress) -> Unit) -> File =
            { url, dst, sha256, progress ->
                ZediNetworkClient.downloadWithResume(
                    url,
                    dst,
                    sha256,
                    { false },
                    progress
                )
            },
        isCancelled: () -> Boolean = { false },
        onStatusProgress: (stage: String, progress: Int, packageLabel: String, showVpnHint: Boolean) -> Unit =
            { _, _, _, _ -> }
    ): ArknightsResolvedBatch {
        return resolveGamePackages(
            gameId = "arknights",
            mode = mode,
            dlDir = dlDir,
            seedStageDir = seedStageDir,
            seedSource = seedSource,
            stagedUsbPackages = stagedUsbPackages,
            copyAdbRemoteToLocal = copyAdbRemoteToLocal,
            fetchLiveManifest = fetchLiveManifest,
            downloadPackage = downloadPackage,
            isCancelled = isCancelled,
            onStatusProgress = onStatusProgress
        )
    }

    /**
     * Resolve install packages for any supported game. With the server reachable:
     * bundled offline seed → staged USB → live server download. Offline:
     * bundled offline seed → staged USB → cached download → actionable failure.
     */
    fun resolveGamePackages(
        gameId: String,
        mode: InstallMode,
        dlDir: File,
        seedStageDir: File,
        seedSource: OfflineSeedSource,
        stagedUsbPackages: Map<String, StagedUsbPackage> = emptyMap(),
        copyAdbRemoteToLocal: ((String, File) -> Boolean)? = null,
        fetchLiveManifest: () -> RemoteManifestSnapshot? = { ZediNetworkClient.fetchManifest() },
        downloadPackage: (String, File, String, (DownloadProgress) -> Unit) -> File =
            { url, dst, sha256, progress ->
                ZediNetworkClient.downloadWithResume(
                    url,
                    dst,
                    sha256,
                    { false },
                    progress
                )
            },
        isCancelled: () -> Boolean = { false },
        onStatusProgress: (stage: String, progress: Int, packageLabel: String, showVpnHint: Boolean) -> Unit =
            { _, _, _, _ -> }
    ): ArknightsResolvedBatch {
        // dlDir must exist before the ADB pull, the download and the cached-file lookup, which all
        // use paths inside it.
        dlDir.mkdirs()
        val routing = routingForGame(gameId)

        onStatusProgress(
            "Проверка актуальности пакетов на сервере ZEDI...",
            4,
            "Запрос manifest.json",
            false
        )
        // Any exception thrown by the fetch is logged and treated like a null manifest. The null
        // then sends every pack down the offline source order.
        val liveManifest = runCatching { fetchLiveManifest() }
            .onFailure { ZediLogger.warn("Live manifest fetch before install failed for $gameId (offline mode): ${it.message}") }
            .getOrNull()
        val liveManifestAvailable = liveManifest != null

        // Only FULL requests both packs. Any mode other than the three named here requests
        // neither, and the result is a batch with no items.
        val wantText = mode == InstallMode.FULL || mode == InstallMode.TEXT_ONLY
        val wantVoice = mode == InstallMode.FULL || mode == InstallMode.VOICE_ONLY
        val items = ArrayList<ResolvedPackageItem>(2)
        // The linked set keeps "text" before "voice". Its only later change is removing a pack
        // type after an optional 404.
        val resolvedPackTypes = linkedSetOf<String>().apply {
            if (wantText) add("text")
            if (wantVoice) add("voice")
        }

        // Resolves one pack and either appends exactly one item and returns, or throws. It also
        // returns quietly without an item when the optional-404 case applies. Text is resolved
        // before voice, so items follows that order.
        fun resolveSingle(
            packType: String,
            zipName: String,
            packageLabelRu: String,
            remotePackageSpec: RemotePkgSpec?,
            fallbackUrl: String,
            optional: Boolean
        ) {
            // Cancellation is checked when each pack starts, and again inside seed streaming, but
            // not during USB hashing or the download call.
            if (isCancelled()) throw IOException("Операция отменена пользователем")
            if (liveManifestAvailable) {
                // A missing spec gives "", which turns off every hash comparison below that
                // requires 64 characters.
                val expectedSha = remotePackageSpec?.sha256?.trim() ?: ""
                // A blank or missing manifest URL falls back to the routing's default URL for this
                // pack.
                val remoteUrl = remotePackageSpec?.url?.takeIf { it.isNotBlank() } ?: fallbackUrl

                if (seedSource.exists(zipName)) {
                    onStatusProgress(
                        "Проверка встроенного пакета: $packageLabelRu...",
                        8,
                        "Сверка SHA-256 с сервером",
                        false
                    )
                    val bundledSeedHash = getSeedSha256(seedSource, zipName)
                    // Online, the seed is used only when the manifest gives a full 64-character
                    // hash and the seed's hash matches it. Anything else falls through to USB and
                    // then download.
                    if (expectedSha.length == 64 && bundledSeedHash.equals(expectedSha, ignoreCase = true)) {
                        ZediLogger.info("Offline seed $zipName matches live manifest SHA-256 ($bundledSeedHash) — zero-network install!")
                        seedStageDir.mkdirs()
                        val localOfflineFile = File(seedStageDir, zipName)
                        // The seed is hashed again while it is copied. A copied file whose bytes
                        // no longer match the expected hash is deleted and the install fails.
                        val seedHash = streamSeedToFile(
                            seedSource, zipName, localOfflineFile, packageLabelRu,
                            isCancelled, onStatusProgress
                        )
                        if (!seedHash.equals(expectedSha, ignoreCase = true)) {
                            localOfflineFile.delete()
                            throw IOException("Контрольная сумма встроенного пакета $zipName повреждена")
                        }
                        // Seed-derived items pass true as the last argument, while USB and
                        // download items pass false.
                        items += ResolvedPackageItem(
                            packType,
                            zipName,
                            localOfflineFile,
                            seedHash,
                            ResolvedSourceKind.BUNDLED_OFFLINE_SEED_VERIFIED_ONLINE,
                            true
                        )
                        return
                    } else {
                        // An outdated seed is skipped. Any file already at dlDir/zipName that does
                        // not match the expected hash is deleted, so the download below does not
                        // start from stale content at its destination path.
                        ZediLogger.info("Offline seed $zipName SHA-256 ($bundledSeedHash) != live server SHA-256 ($expectedSha); ignoring outdated APK asset and downloading fresh package from server!")
                        val dlFileOnDisk = File(dlDir, zipName)
                        // The on-disk check runs only when an expected hash is known. Otherwise
                        // any existing file is left untouched.
                        if (dlFileOnDisk.isFile && expectedSha.length == 64) {
                            val diskHash = ZediNetworkClient.computeSha256Hex(dlFileOnDisk)
                            if (!diskHash.equals(expectedSha, ignoreCase = true)) {
                                dlFileOnDisk.delete()
                            }
                        }
                    }
                }

                // A staged USB package is accepted when its hash matches the manifest, or when the
                // manifest gives no usable hash to compare against.
                val usbItem = stagedUsbPackages[zipName]
                if (usbItem != null) {
                    val directFile = materializeUsbPackage(usbItem, dlDir, zipName, copyAdbRemoteToLocal)
                    if (directFile != null && directFile.isFile) {
                        val usbHash = ZediNetworkClient.computeSha256Hex(directFile)
                        if (expectedSha.length != 64 || usbHash.equals(expectedSha, ignoreCase = true)) {
                            items += ResolvedPackageItem(
                                packType,
                                zipName,
                                directFile,
                                usbHash,
                                ResolvedSourceKind.STAGED_USB_PACKAGE,
                                false
                            )
                            return
                        } else {
                            ZediLogger.info("Ignoring outdated staged USB package $zipName (sha=$usbHash != live=$expectedSha)")
                            // Only files whose parent is dlDir are removed, such as the ADB-pulled
                            // "usb_" copy. A direct USB file stored elsewhere is left in place.
                            if (directFile.parentFile == dlDir) directFile.delete()
                        }
                    }
                }

                // The download target shares its path with the stale-file check above, so a
                // mismatching leftover was already removed.
                val destFile = File(dlDir, zipName)
                runCatching {
                    // The progress callback maps bytes to a percentage. For example, 30 MB of 120
                    // MB gives 25. A total of 0 or less shows 50.
                    val downloaded = downloadPackage(remoteUrl, destFile, expectedSha) { progress ->
                        val percent = if (progress.totalBytes > 0) {
                            ((progress.downloadedBytes * 100L) / progress.totalBytes).toInt().coerceIn(0, 100)
                        } else 50
                        // The byte counts are converted to MiB for the label. The total is raised
                        // to at least the downloaded amount so the label never shows more
                        // downloaded than the total.
                        val dMB = progress.downloadedBytes / (1024.0 * 1024.0)
                        val tMB = progress.totalBytes / (1024.0 * 1024.0)
                        val sMB = progress.speedBps / (1024.0 * 1024.0)
                        onStatusProgress(
                            "Загрузка с сервера: $packageLabelRu ($percent%)",
                            percent,
                            "%.1f / %.1f МБ  •  %.2f МБ/с".format(Locale.US, dMB, tMB.coerceAtLeast(dMB), sMB),
                            progress.showVpnHint
                        )
                    }
                    // With a 64-character expected hash, the item records that hash lowercased
                    // instead of hashing the file again. Without one, the downloaded file is
                    // hashed here.
                    val actualDownloadedSha = if (expectedSha.length == 64) {
                        expectedSha.lowercase(Locale.ROOT)
                    } else {
                        ZediNetworkClient.computeSha256Hex(downloaded)
                    }
                    items += ResolvedPackageItem(
                        packType,
                        zipName,
                        downloaded,
                        actualDownloadedSha,
                        ResolvedSourceKind.SERVER_DOWNLOAD,
                        false
                    )
                }.getOrElse { error ->
                    val msg = error.message.orEmpty()
                    // Only an optional package whose error message contains "404" is skipped. Its
                    // kind is dropped from resolvedPackTypes so the batch no longer lists it.
                    // Every other failure propagates.
                    if (optional && msg.contains("404")) {
                        ZediLogger.warn("Optional package $zipName returned 404; continuing without $packType")
                        resolvedPackTypes.remove(packType)
                        return
                    }
                    throw error
                }
                // Every online outcome ends here, so the offline sources below are never tried
                // once a manifest was fetched.
                return
            }

            // Offline there is nothing to compare against. The seed is copied and its streamed
            // hash is recorded without any check.
            if (seedSource.exists(zipName)) {
                ZediLogger.info("Server unreachable (offline) — installing $zipName from bundled offline_seed!")
                seedStageDir.mkdirs()
                val localOfflineFile = File(seedStageDir, zipName)
                val seedHash = streamSeedToFile(
                    seedSource, zipName, localOfflineFile,
                    "$packageLabelRu (офлайн из APK)", isCancelled, onStatusProgress
                )
                items += ResolvedPackageItem(
                    packType,
                    zipName,
                    localOfflineFile,
                    seedHash,
                    ResolvedSourceKind.BUNDLED_OFFLINE_SEED_OFFLINE_FALLBACK,
                    true
                )
                return
            }

            // Offline USB packages are also accepted without comparison, as long as the package
            // resolves to an existing file.
            val usbItem = stagedUsbPackages[zipName]
            if (usbItem != null) {
                val directFile = materializeUsbPackage(usbItem, dlDir, zipName, copyAdbRemoteToLocal)
                if (directFile != null && directFile.isFile) {
                    val usbHash = ZediNetworkClient.computeSha256Hex(directFile)
                    items += ResolvedPackageItem(
                        packType,
                        zipName,
                        directFile,
                        usbHash,
                        ResolvedSourceKind.STAGED_USB_PACKAGE,
                        false
                    )
                    return
                }
            }

            // A leftover download is reused only if it passes isValidZipFile. It is recorded with
            // the SERVER_DOWNLOAD kind.
            val cached = File(dlDir, zipName)
            if (isValidZipFile(cached)) {
                val cachedHash = ZediNetworkClient.computeSha256Hex(cached)
                items += ResolvedPackageItem(
                    packType,
                    zipName,
                    cached,
                    cachedHash,
                    ResolvedSourceKind.SERVER_DOWNLOAD,
                    false
                )
                return
            }
            // Reached only when the seed, USB and cached sources all failed for this pack while
            // offline. This aborts the whole resolution.
            throw IOException("Нет подключения к серверу ZEDI, а встроенный офлайн-пакет ($packageLabelRu) отсутствует в этой сборке APK. Проверьте интернет и повторите попытку.")
        }

        // Text is never optional. If it cannot be resolved, an exception propagates before voice
        // is tried.
        if (wantText) {
            resolveSingle(
                packType = "text",
                zipName = routing.textZipName,
                packageLabelRu = "Русский текст",
                remotePackageSpec = liveManifest?.textPkgFor(routing.gameId),
                fallbackUrl = routing.defaultTextUrl,
                optional = false
            )
        }
        // Voice is optional only in FULL mode after text produced an item. In that case a 404
        // drops voice. In VOICE_ONLY mode, or when text is absent, a 404 is thrown like any other
        // error.
        if (wantVoice) {
            resolveSingle(
                packType = "voice",
                zipName = routing.voiceZipName,
                packageLabelRu = "Студийная озвучка",
                remotePackageSpec = liveManifest?.voicePkgFor(routing.gameId),
                fallbackUrl = routing.defaultVoiceUrl,
                optional = mode == InstallMode.FULL && items.isNotEmpty()
            )
        }

        // The batch carries the manifest (possibly null), whether it was fetched, the resolved
        // items in text-then-voice order, and the pack types still requested.
        return ArknightsResolvedBatch(
            liveManifest,
            liveManifestAvailable,
            items,
            resolvedPackTypes
        )
    }

    /**
     * Returns the USB package's direct file when it exists. Otherwise it pulls the ADB remote path
     * into dlDir through the callback. It returns null when there is no callback, the pull reports
     * failure, or no file appears.
     */
    private fun materializeUsbPackage(
        usbItem: StagedUsbPackage,
        dlDir: File,
        fileName: String,
        copyAdbRemoteToLocal: ((String, File) -> Boolean)?
    ): File? {
        val direct = usbItem.directFile
        if (direct != null && direct.isFile) return direct
        val adbRemote = usbItem.viaAdbRemotePath
        if (adbRemote != null && copyAdbRemoteToLocal != null) {
            // The "usb_" prefix keeps the pulled copy apart from dlDir/zipName, which the
            // download step writes to.
            val pulled = File(dlDir, "usb_$fileName")
            if (copyAdbRemoteToLocal(adbRemote, pulled) && pulled.isFile) return pulled
        }
        return null
    }

    /**
     * Accepts a file only if it is larger than 128 bytes and opens as a zip with at least one
     * entry. Any exception while opening counts as invalid.
     */
    private fun isValidZipFile(file: File): Boolean {
        if (!file.isFile || file.length() <= 128L) return false
        return runCatching {
            ZipFile(file).use { zip -> zip.size() > 0 }
        }.getOrDefault(false)
    }

    /**
     * Copies a seed entry to a sibling ".seed_tmp" file, updating a SHA-256 digest with the same
     * bytes, then moves the temp file onto destFile. Returns the lowercase hex digest of exactly
     * the bytes written.
     */
    private fun streamSeedToFile(
        seedSource: OfflineSeedSource,
        fileName: String,
        destFile: File,
        labelRu: String,
        isCancelled: () -> Boolean,
        onStatusProgress: (stage: String, progress: Int, packageLabel: String, showVpnHint: Boolean) -> Unit
    ): String {
        destFile.parentFile?.mkdirs()
        // When the source declares no size, totalBytes is 0 and progress shows a fixed 50% with a
        // label that has no total.
        val totalBytes = seedSource.declaredSizeBytes(fileName) ?: 0L
        val digest = MessageDigest.getInstance("SHA-256")
        // Writing to a temp name keeps a partly copied seed from ever sitting at destFile's own
        // path.
        val tempFile = File(destFile.parentFile, "${destFile.name}.seed_tmp")

        seedSource.openStream(fileName).use { input ->
            FileOutputStream(tempFile).use { output ->
                val buffer = ByteArray(128 * 1024)
                var written = 0L
                var lastEmit = 0L
                // Cancellation is polled before each read of up to 128 KiB. On cancel, the partial
                // temp file is deleted before the exception is thrown.
                while (true) {
                    if (isCancelled()) {
                        tempFile.delete()
                        throw IOException("Установка отменена пользователем")
                    }
                    val read = input.read(buffer)
                    if (read < 0) break
                    // A zero-length read carries no data and simply loops back to poll
                    // cancellation and read again.
                    if (read == 0) continue
                    output.write(buffer, 0, read)
                    digest.update(buffer, 0, read)
                    written += read.toLong()
                    val now = System.currentTimeMillis()
                    // Throttle progress callbacks to one per 200 ms
                    if (now - lastEmit >= 200L) {
                        // lastEmit starts at 0, so the first chunk always emits progress. After
                        // that, emits are at least 200 ms apart.
                        lastEmit = now
                        // The percentage is clamped to 5..99. For example, 64 MiB of 256 MiB gives
                        // 25, a tiny first chunk shows 5, and this loop never reports 100.
                        val percent = if (totalBytes > 0L) {
                            ((written * 100L) / totalBytes).toInt().coerceIn(5, 99)
                        } else 50
                        val wMb = written / (1024.0 * 1024.0)
                        val tMb = totalBytes / (1024.0 * 1024.0)
                        val label = if (totalBytes > 0L) {
                            "Из APK без интернета: %.1f / %.1f МБ".format(Locale.US, wMb, tMb.coerceAtLeast(wMb))
                        } else "Из APK без интернета: %.1f МБ".format(Locale.US, wMb)
                        onStatusProgress(
                            "Подготовка пакета: $labelRu ($percent%)",
                            percent,
                            label,
                            false
                        )
                    }
                }
                output.flush()
            }
        }

        // An existing destination is removed first so the rename is not blocked by a file already
        // at that path.
        if (destFile.exists()) destFile.delete()
        // If the rename fails, the temp file is copied over the destination and then deleted, so
        // destFile still ends up with the streamed bytes.
        if (!tempFile.renameTo(destFile)) {
            tempFile.copyTo(destFile, overwrite = true)
            tempFile.delete()
        }
        // "%02x" turns each signed Byte into two lowercase hex digits, so a SHA-256 digest gives
        // 64 characters. That form matches the 64-character checks used by the callers.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
