/*
 * Talks to the update server over HttpURLConnection. It fetches a JSON manifest from a list of
 * mirrors and maps it into a RemoteManifestSnapshot. It downloads package archives with HTTP Range
 * resume and optional SHA-256 checking, and posts telemetry pings and diagnostic reports. Every
 * request goes through openHttp, which sets the timeouts, the User-Agent and an optional host
 * override. Downloads keep state on disk between calls: a .part file holds the bytes received so
 * far and a .part.sha sidecar holds the hash that download was started for. Pings that fail to
 * send are kept in a JSON array file under filesDir and retried at the start of the next ping.
 */
package ru.zenrezo.mobile.net

import android.content.Context
import android.os.Build
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import ru.zenrezo.mobile.model.InstallMode
import ru.zenrezo.mobile.model.RemoteManifestSnapshot
import ru.zenrezo.mobile.model.RemotePkgSpec
import ru.zenrezo.mobile.model.ZediEndpoints
import ru.zenrezo.mobile.util.ZediLogger
import ru.zenrezo.mobile.util.ZediPrefs

/**
 * HttpURLConnection client: manifest, resumable downloads with SHA-256 check,
 * telemetry ping and diagnostics upload.
 */
object ZediNetworkClient {

    private const val CONNECT_TIMEOUT_MS = 8_000
    private const val READ_TIMEOUT_MS = 14_000
    /**
     * 60 * 1024 = 61440 bytes per second. Measured speed below this for SLOW_SUSTAINED_MS sets
     * showVpnHint in download progress.
     */
    private const val SLOW_SPEED_BPS = 60.0 * 1024.0
    private const val SLOW_SUSTAINED_MS = 12_000L
    private val USER_AGENT = "ZEDI/${ZediEndpoints.APP_VERSION} (Android)"

    /**
     * Mirrors are tried in list order. The first one that returns a 2xx body that also parses
     * wins, and later mirrors are not contacted.
     */
    fun fetchManifest(
        manifestUrls: List<String> = listOf(
            "https://files.example/manifest.json",
            "https://203.0.113.10/app/manifest.json",
            "https://mirror.example/app/manifest.json",
        ),
    ): RemoteManifestSnapshot {
        // Keeps the most recent failure, so that when every mirror fails the thrown exception
        // describes the last one. The generic message is used only when the list is empty.
        var lastErr: IOException? = null
        for (url in manifestUrls) {
            val conn = try {
                openHttp(url, "GET")
            } catch (e: IOException) {
                // A URL that cannot be turned into a connection counts as a failed mirror. There
                // is nothing to disconnect, so the loop skips straight to the next entry.
                lastErr = e
                continue
            }
            try {
                val code = conn.responseCode
                if (code !in 200..299) {
                    throw IOException("HTTP $code при загрузке manifest.json ($url)")
                }
                val text = conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
                return parseManifestJson(text)
            } catch (e: IOException) {
                lastErr = e
                ZediLogger.warn("Manifest fetch attempt failed for $url: ${e.message}")
            } catch (e: Throwable) {
                lastErr = IOException("Ошибка разбора manifest.json ($url): ${e.message}", e)
                ZediLogger.warn("Manifest parse error for $url: ${e.message}")
            } finally {
                conn.disconnect()
            }
        }
        throw lastErr ?: IOException("Не удалось подключиться к серверу ZEDI")
    }

    /**
     * Each field falls back to a built-in default, so even an empty JSON object yields a complete
     * snapshot. Malformed JSON throws from the JSONObject constructor.
     */
    fun parseManifestJson(body: String): RemoteManifestSnapshot {
        val root = JSONObject(body)
        val games = root.optJSONObject("games") ?: JSONObject()
        // The first game's block is looked up under "games" first and then under a top-level "mod"
        // key. If neither exists, an empty object makes every later opt call return its default.
        val mod = games.optJSONObject("arknights") ?: root.optJSONObject("mod") ?: JSONObject()
        
        // Parse unlocked games from manifest's games object
        val unlockedGames = linkedSetOf<String>()
        // These two ids are unlocked whatever the manifest says. Other catalog games are added
        // only when their entry under "games" has a text or voice package key. The linked set
        // drops duplicates and keeps insertion order.
        unlockedGames += "arknights"
        unlockedGames += "wuthering_waves"
        
        for (spec in ru.zenrezo.mobile.model.ZediGameCatalog.GAMES) {
            val pg = games.optJSONObject(spec.id) ?: continue
            if (pg.has("android_text_pkg") || pg.has("android_voice_pkg")) {
                unlockedGames += spec.id
            }
        }
        
        // This version also serves as the fallback version for both of this game's packages when
        // they carry none.
        val akVersion = mod.optString("version", "0.42")
        val akText = parsePkgObj(
            mod.optJSONObject("android_text_pkg"),
            "https://files.example/arknights_android_text_ru.zip",
            akVersion,
        )
        val akVoice = parsePkgObj(
            mod.optJSONObject("android_voice_pkg"),
            "https://files.example/arknights_android_voice_ru.zip",
            akVersion,
        )

        val wuthering = games.optJSONObject("wuthering_waves") ?: JSONObject()
        val wutheringTextObj = wuthering.optJSONObject("android_text_pkg")
        // Resolution order is the text package's own version, then the game-level version, then
        // "1.1", with blank strings skipped. For example, {"version": ""} on the text package and
        // no game-level version gives "1.1".
        val wutheringVersion = (wutheringTextObj?.optString("version")
            ?.takeIf { it.isNotBlank() } ?: wuthering.optString("version", "1.1").takeIf { it.isNotBlank() }) ?: "1.1"
            
        val wutheringText = parsePkgObj(
            wuthering.optJSONObject("android_text_pkg"),
            "https://files.example/wuthering_waves_android_text_ru.zip",
            wutheringVersion,
        )
        val wutheringVoice = parsePkgObj(
            wuthering.optJSONObject("android_voice_pkg"),
            "https://files.example/wuthering_waves_android_voice_ru.zip",
            wutheringVersion,
        )

        // Either key is accepted. When both are absent, the installed app's own version, version
        // code and a default URL are used, so no update looks newer.
        val mobile = root.optJSONObject("mobile_launcher") ?: root.optJSONObject("android_launcher")
        val mobileVer = mobile?.optString("version")?.takeIf { it.isNotBlank() } ?: ZediEndpoints.APP_VERSION
        // optInt returns the fallback both when the key is missing and when its value is not a
        // number.
        val mobileCode = mobile?.optInt("version_code", ZediEndpoints.APP_VERSION_CODE) ?: ZediEndpoints.APP_VERSION_CODE
        val mobileUrl = mobile?.optString("url")?.takeIf { it.isNotBlank() }
            ?: "https://files.example/Mobile.apk"
        // A missing launcher hash becomes an empty string and a missing size becomes 0.
        return RemoteManifestSnapshot(
            launcherVersion = mobileVer,
            launcherVersionCode = mobileCode,
            launcherUrl = mobileUrl,
            launcherSha256 = mobile?.optString("sha256").orEmpty(),
            launcherSizeBytes = mobile?.optLong("size", 0) ?: 0L,
            arknightsVersion = akVersion,
            arknightsSummary = mod.optString("summary", ""),
            androidTextPkg = akText,
            androidVoicePkg = akVoice,
            wutheringWavesVersion = wutheringVersion,
            wutheringWavesSummary = wuthering.optString("summary", ""),
            wwAndroidTextPkg = wutheringText,
            wwAndroidVoicePkg = wutheringVoice,
            unlockedMobileGames = unlockedGames,
        )
    }

    /**
     * Compares numeric components left to right, treating missing components as 0. "1.2" vs
     * "v1.2.1" gives [1,2,0] vs [1,2,1], so the result is true. "1.2-beta" vs "1.2" compares equal
     * because the suffix is cut off.
     */
    fun isRemoteVersionNewer(localVer: String, remoteVer: String): Boolean {
        // "v1.2.3-beta" -> [1, 2, 3]; non-digit characters in a part are dropped
        fun parseParts(ver: String): List<Int> =
            ver.trim().removePrefix("v").removePrefix("V").substringBefore('-')
                .split('.')
                .map { part -> part.filter { it.isDigit() }.toIntOrNull() ?: 0 }

        val local = parseParts(localVer)
        val remote = parseParts(remoteVer)
        val count = maxOf(local.size, remote.size)
        for (i in 0 until count) {
            val l = local.getOrNull(i) ?: 0
            val r = remote.getOrNull(i) ?: 0
            if (r != l) return r > l
        }
        // All components equal means not newer, so a version never counts as newer than itself.
        return false
    }

    /**
     * A missing package object still yields a spec, with the default URL, the fallback version, an
     * empty hash and zero size and voice count. A present but blank "url" also falls back to the
     * default.
     */
    private fun parsePkgObj(obj: JSONObject?, defUrl: String, fallbackVer: String): RemotePkgSpec {
        if (obj == null) {
            return RemotePkgSpec(fallbackVer, defUrl, "", 0L, 0, "")
        }
        return RemotePkgSpec(
            version = obj.optString("version", fallbackVer),
            url = obj.optString("url", defUrl).ifBlank { defUrl },
            sha256 = obj.optString("sha256", ""),
            sizeBytes = obj.optLong("size", 0),
            voicesCount = obj.optInt("voices_count", 0),
            summary = obj.optString("summary", ""),
        )
    }

    /**
     * Resumable GET/Range; the expected hash is kept in a `.part.sha` sidecar next to the partial file.
     */
    fun downloadWithResume(
        urlStr: String,
        destFile: File,
        expectedSha256: String = "",
        isCancelled: () -> Boolean = { false },
        onProgress: (DownloadProgress) -> Unit,
    ): File {
        // An existing destination file over 128 bytes is reused when no 64-character hash is given
        // or when its hash matches. Otherwise it is deleted and downloaded again. Files of 128
        // bytes or less fall through and are replaced at the end.
        destFile.parentFile?.mkdirs()
        if (destFile.isFile && destFile.length() > 128L) {
            // Any expectedSha256 whose length is not exactly 64 turns off hash checking for the
            // whole call.
            if (expectedSha256.length != 64 || computeSha256Hex(destFile).equals(expectedSha256, true)) {
                onProgress(DownloadProgress(destFile.length(), destFile.length(), 0.0, false))
                return destFile
            }
            destFile.delete()
        }

        val partFile = File(destFile.parentFile, destFile.name + ".part")
        val shaSidecar = File(destFile.parentFile, destFile.name + ".part.sha")
        
        // A partial file begun for a different hash is thrown away together with its sidecar. A
        // part with no sidecar gives an empty saved value, so it is kept and resumed.
        if (expectedSha256.length == 64 && partFile.isFile) {
            val saved = if (shaSidecar.isFile) shaSidecar.readText(Charsets.UTF_8).trim() else ""
            if (saved.isNotEmpty() && !saved.equals(expectedSha256, ignoreCase = true)) {
                partFile.delete()
                shaSidecar.delete()
            }
        }
        if (expectedSha256.length == 64) {
            // Records the hash before any new bytes are appended, so a later call can tell which
            // download the part belongs to. A failed write is ignored.
            runCatching { shaSidecar.writeText(expectedSha256, Charsets.UTF_8) }
        }

        // Up to three attempts. Each attempt re-reads the part file length, so a retry resumes
        // from whatever the previous attempt managed to write.
        var maxAttempts = 3
        var attempt = 0
        while (attempt < maxAttempts) {
            attempt++
            var existing = if (partFile.isFile) partFile.length() else 0L
            val conn = openHttp(urlStr, "GET")
            if (existing > 0L) {
                conn.setRequestProperty("Range", "bytes=$existing-")
            }
            try {
                val code = conn.responseCode
                // The server rejected a Range that starts at or past the end of the resource. The
                // part is taken as complete, and the hash check below still runs.
                if (code == 416 && existing > 0L) {
                    // Range beyond EOF — часть уже целиком на диске
                    break
                }
                if (code == 404) {
                    throw IOException(
                        "Пакет ещё не опубликован на сервере ($urlStr, HTTP 404)",
                    )
                }
                // Appending is used only when the server honoured the Range with 206. A 200 reply
                // to a Range request opens the part without append, which truncates it and
                // restarts from zero.
                val resuming = code == 206 && existing > 0L
                if (code !in 200..299) {
                    throw IOException("Ошибка сервера HTTP $code при загрузке пакета")
                }
                val contentLen = conn.contentLengthLong
                // For example, a 10 MB part with a 206 reply whose Content-Length is 30 MB gives
                // totalBytes 40 MB, and downloaded starts at 10 MB. An unknown length gives a
                // total of 0.
                var totalBytes = if (contentLen > 0L) contentLen + (if (resuming) existing else 0L) else 0L
                var downloaded = if (resuming) existing else 0L
                var lastT = System.currentTimeMillis()
                var lastBytes = 0L
                var speedBps = 0.0
                var slowSince = 0L

                conn.inputStream.use { input ->
                    FileOutputStream(partFile, resuming).use { output ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            // Cancellation is checked before each read. The resulting IOException
                            // is not retried because isCancelled() is true in the catch, and the
                            // part stays on disk for a later resume.
                            if (isCancelled()) throw IOException("Загрузка отменена пользователем")
                            val n = input.read(buf)
                            if (n < 0) break
                            if (n == 0) continue
                            output.write(buf, 0, n)
                            downloaded += n
                            lastBytes += n
                            val now = System.currentTimeMillis()
                            val dt = now - lastT
                            // Speed is measured over windows of at least 400 ms, and progress is
                            // reported only at those points. For example, 30000 bytes in 500 ms is
                            // 60000 B/s, which is below 61440, so a slow period starts.
                            if (dt >= 400) {
                                speedBps = (lastBytes * 1000.0) / dt
                                lastBytes = 0L
                                lastT = now
                                if (speedBps < SLOW_SPEED_BPS) {
                                    if (slowSince == 0L) slowSince = now
                                } else {
                                    slowSince = 0L
                                }
                                // True only after every window for at least 12 s stayed below the
                                // threshold. Any fast window resets slowSince to 0.
                                val showVpnHint =
                                    slowSince > 0L && (now - slowSince) >= SLOW_SUSTAINED_MS
                                onProgress(
                                    DownloadProgress(
                                        downloadedBytes = downloaded,
                                        totalBytes = totalBytes,
                                        speedBps = speedBps,
                                        showVpnHint = showVpnHint,
                                    ),
                                )
                            }
                        }
                        output.flush()
                    }
                }
                // The final report uses a total of at least the downloaded count, so a download
                // with unknown length still shows as complete.
                onProgress(
                    DownloadProgress(downloaded, maxOf(totalBytes, downloaded), speedBps, false),
                )
                break
            } catch (e: IOException) {
                // A retry happens only when the download was not cancelled, the failure was not a
                // 404 and attempts remain; otherwise the exception is rethrown. The 1.2 s sleep
                // blocks the calling thread, just as the network calls do.
                val is404 = e.message?.contains("404") == true
                val transient = !isCancelled() && !is404 && attempt < maxAttempts
                if (!transient) throw e
                ZediLogger.warn("Download transient retry ($attempt/$maxAttempts): ${e.message}")
                Thread.sleep(1200)
            } finally {
                conn.disconnect()
            }
        }

        // Checks the assembled part, not a single attempt. On a mismatch both files are deleted,
        // so the next call starts from zero.
        if (expectedSha256.length == 64) {
            val actual = computeSha256Hex(partFile)
            if (!actual.equals(expectedSha256, ignoreCase = true)) {
                partFile.delete()
                shaSidecar.delete()
                throw IOException("Контрольная сумма SHA-256 загруженного архива не совпала")
            }
        }
        if (destFile.exists()) destFile.delete()
        // renameTo can fail, for example across file systems. Copying and then deleting gives the
        // same end state.
        if (!partFile.renameTo(destFile)) {
            partFile.copyTo(destFile, overwrite = true)
            partFile.delete()
        }
        // The sidecar is only needed while a part exists, so it is removed after a successful
        // finish.
        shaSidecar.delete()
        return destFile
    }

    /**
     * Runs synchronously. It first resends queued pings, then posts this one. Only "game_start"
     * and "install_complete" events are queued when delivery fails; other events are dropped.
     */
    fun sendTelemetryPing(
        context: Context,
        event: String,
        activeGameId: String = "arknights",
        gameRunning: Boolean = false,
        detail: String = "",
    ) {
        val queueFile = File(context.filesDir, "pending_telemetry.json")
        flushPendingTelemetryQuietly(queueFile)

        val hwid = ZediPrefs.getHwid(context)
        val alias = ZediPrefs.getClientAlias()
        val modVersion = ZediPrefs.getModVersionCached(context, activeGameId)
        val voices = ZediPrefs.getVoicesCountCached(context, activeGameId)
        val installMode = ZediPrefs.getInstallMode(context, activeGameId)
        val osInfo = "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT}) · ${Build.MANUFACTURER} ${Build.MODEL}"
        // Seconds with a fractional part. The session id joins the game id, the whole seconds and
        // the first 8 characters of a random UUID.
        val sessionTs = (System.currentTimeMillis() / 1000.0)
        val sessionId = "${activeGameId}_${sessionTs.toLong()}_${UUID.randomUUID().toString().take(8)}"
        val body = JSONObject().apply {
            put("hwid", hwid)
            put("platform", "android")
            put("source", "android_launcher")
            put("event", event)
            put("session_id", sessionId)
            put("game_id", activeGameId)
            put("active_game", activeGameId)
            put("client_alias", alias)
            put("app_version", ZediEndpoints.TELEMETRY_APP_VERSION)
            put("mod_version", modVersion)
            put("voices_count", voices)
            put("package_mode", installMode.wireName)
            put("os_info", osInfo)
            // VOICE_ONLY turns text off and TEXT_ONLY turns voice off. Any other mode reports both
            // as enabled.
            put("enable_ru_text", installMode != InstallMode.VOICE_ONLY)
            put("enable_ru_voice", installMode != InstallMode.TEXT_ONLY)
            put("enable_menu_voice", true)
            put("eula_accepted", ZediPrefs.isConsentGranted(context))
            put("game_running", gameRunning)
            // False only for the "launcher_close" event.
            put("zedi_running", event != "launcher_close")
            put("session_sec", 0.0)
            put("unsynced_delta_sec", 0.0)
            put("session_start_ts", sessionTs)
            // Omitted when blank. Otherwise it is cut to 240 characters.
            if (detail.isNotBlank()) put("detail", detail.take(240))
        }
        val urls = listOf(
            "http://203.0.113.10/app/api/ping",
        )
        // The first URL that answers 2xx ends the loop.
        var delivered = false
        for (url in urls) {
            if (postJsonQuietly(url, body)) {
                delivered = true
                break
            }
        }
        if (!delivered && (event == "game_start" || event == "install_complete")) {
            enqueuePendingPing(queueFile, body)
        }
    }

    /**
     * Gathers device details, the install state of each catalog game, stored preferences and
     * recent log text into one JSON report. It posts the report to each endpoint in order, and if
     * none accepts it, saves it locally under a LOCAL- id.
     */
    fun uploadDiagnostics(context: Context, currentStatusText: String): DiagnosticUploadOutcome {
        val hwid = ZediPrefs.getHwid(context)
        val alias = ZediPrefs.getClientAlias()
        // Falls back to a fixed ABI string when the platform returns null.
        val abis = android.os.Build.SUPPORTED_ABIS?.joinToString(",") ?: "arm64-v8a"
        // Sizes are in decimal gigabytes. For example, 12345000000 available bytes prints as 12.3.
        // Any StatFs failure gives "unknown".
        val storage = try {
            val st = android.os.StatFs(android.os.Environment.getDataDirectory().path)
            "%.1f/%.0f GB free".format(
                java.util.Locale.US,
                st.availableBytes / 1e9,
                st.totalBytes / 1e9,
            )
        } catch (_: Throwable) {
            "unknown"
        }
        val sysInfo = "Android ${android.os.Build.VERSION.RELEASE} (SDK ${android.os.Build.VERSION.SDK_INT}) " +
            "| ${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL} (${android.os.Build.DEVICE}) " +
            "| ABI $abis | $storage"

        val pm = context.packageManager
        val installedGames = org.json.JSONObject()
        val gamesReport = mutableListOf<String>()
        for (spec in ru.zenrezo.mobile.model.ZediGameCatalog.GAMES) {
            val pkg = spec.packageName
            val info = try {
                // API 33 and newer uses the PackageInfoFlags overload, older versions use the int
                // flags. Any exception, such as the one thrown for a package that is not
                // installed, maps to null and so to "not installed".
                if (android.os.Build.VERSION.SDK_INT >= 33) {
                    pm.getPackageInfo(pkg, android.content.pm.PackageManager.PackageInfoFlags.of(0L))
                } else {
                    @Suppress("DEPRECATION")
                    pm.getPackageInfo(pkg, 0)
                }
            } catch (_: Throwable) {
                null
            }
            val installed = info != null
            val version = info?.versionName ?: "not_installed"
            val zediInstalled = ZediPrefs.isModInstalledCached(context, spec.id)
            // Patched games report their cached mod version and pack list. Others report "clean".
            val combinedZediStatus = if (zediInstalled) {
                "patched_v${ZediPrefs.getModVersionCached(context, spec.id)} (${ZediPrefs.getPacksCsvCached(context, spec.id)})"
            } else {
                "clean"
            }
            installedGames.put(
                spec.id,
                org.json.JSONObject()
                    .put("package", pkg)
                    .put("installed_on_device", installed)
                    .put("game_version", version)
                    .put("zedi_state", combinedZediStatus),
            )
            gamesReport.add("- ${spec.id} ($pkg): installed=$installed ver=$version zedi=$combinedZediStatus")
        }

        val accessMode = ru.zenrezo.mobile.storage.GameDataAccessor.detectCurrentAccessMode(context, false)
        val patchState = org.json.JSONObject()
            .put("consent_granted", ZediPrefs.isConsentGranted(context))
            .put("auto_keep_after_updates", ZediPrefs.isAutoKeepEnabled(context))
            .put("access_mode", accessMode.name)
            .put("adb_paired", ZediPrefs.isAdbPaired(context))
            .put("ak_installed", ZediPrefs.isAkInstalledCached(context))
            .put("ak_mod_version", ZediPrefs.getAkModVersionCached(context))
            .put("ak_voices_count", ZediPrefs.getAkVoicesCountCached(context))
            .put("ak_packs", ZediPrefs.getAkPacksCsvCached(context))

        val snapshotText = buildString {
            appendLine("=== ZEDI Mobile v${ZediEndpoints.APP_VERSION} ANDROID DIAGNOSTIC SNAPSHOT ===")
            appendLine("HWID: $hwid | Alias: $alias | Platform: android")
            appendLine("System: $sysInfo")
            appendLine("Access Mode: ${accessMode.name} (${accessMode.labelRu})")
            appendLine("5-Game Mobile Matrix:")
            for (gr in gamesReport) {
                appendLine(gr)
            }
            appendLine("==========================================================")
        }

        val logText = ZediLogger.readRecentLogs(120_000)

        val reportObj = org.json.JSONObject().apply {
            put("hwid", hwid)
            put("platform", "android")
            put("game_id", "arknights")
            put("client_alias", alias)
            put("app_version", ZediEndpoints.TELEMETRY_APP_VERSION)
            put("mod_version", ZediPrefs.getAkModVersionCached(context))
            put("os_info", sysInfo)
            put("device_model", "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}")
            put("sdk_int", android.os.Build.VERSION.SDK_INT)
            put("installed_packages", installedGames)
            put("patch_state", patchState)
            put("game_dir", "Android/data/com.YoStarEN.Arknights/files/Bundles")
            put("status", currentStatusText)
            // Notes are cut to 1900 characters. The full game list also travels in launcher_log.
            put(
                "notes",
                ("[Автодиагностика ZEDI Mobile v${ZediEndpoints.APP_VERSION}] " +
                    "$sysInfo\n" +
                    gamesReport.joinToString("\n")).take(1900),
            )
            put("launcher_log", snapshotText + "\n" + logText)
            // The patch state is sent a second time here, as indented text.
            put("game_log", patchState.toString(2))
        }

        val endpoints = listOf(
            "http://203.0.113.10/app/api/logs",
            "http://203.0.113.10/api/v1/diagnostics",
        )

        // A non-2xx reply or any exception, including unparsable response JSON, moves on to the
        // next endpoint.
        for (url in endpoints) {
            try {
                val conn = openHttp(url, "POST", 10000, 15000)
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
                conn.outputStream.use { it.write(reportObj.toString().toByteArray(Charsets.UTF_8)) }
                val code = conn.responseCode
                if (code in 200..299) {
                    val respText = conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
                    val json = org.json.JSONObject(respText)
                    // Prefers "report_id", then "diagnostic_id", then a timestamp-based id; a
                    // missing key gives "" here, which takeIf turns into null. A trailing ".json"
                    // is stripped in any letter case, so "abc.JSON" becomes "abc".
                    val rawId = json.optString("report_id")?.takeIf { it.isNotBlank() }
                        ?: json.optString("diagnostic_id", "ZEDI-${System.currentTimeMillis() / 1000}")
                    val cleanId = rawId.trim().let {
                        if (it.lowercase().endsWith(".json")) it.dropLast(5) else it
                    }
                    conn.disconnect()
                    ZediLogger.info("Diagnostics uploaded online: $cleanId via $url")
                    return DiagnosticUploadOutcome(cleanId, uploadedOnline = true)
                }
                conn.disconnect()
            } catch (e: Throwable) {
                ZediLogger.warn("Diagnostics upload attempt to $url failed: ${e.message}")
            }
        }

        // The report is saved as indented JSON under filesDir/diagnostics. A write failure is
        // ignored, and the outcome still carries the id with uploadedOnline set to false.
        val fallbackId = "LOCAL-${System.currentTimeMillis() / 1000}"
        try {
            val diagDir = java.io.File(context.filesDir, "diagnostics")
            diagDir.mkdirs()
            java.io.File(diagDir, "$fallbackId.json").writeText(reportObj.toString(2), Charsets.UTF_8)
        } catch (_: Throwable) {
        }
        return DiagnosticUploadOutcome(fallbackId, uploadedOnline = false)
    }

    /**
     * The queue holds at most 30 pings. Once full, new pings are dropped, and read, parse or write
     * errors are swallowed.
     */
    private fun enqueuePendingPing(queueFile: File, body: JSONObject) {
        runCatching {
            val arr = if (queueFile.isFile) JSONArray(queueFile.readText(Charsets.UTF_8)) else JSONArray()
            if (arr.length() < 30) {
                arr.put(body)
                queueFile.writeText(arr.toString(), Charsets.UTF_8)
            }
        }
    }

    /**
     * Each queued ping is posted once. Failures are kept in their original order, and the file is
     * deleted once all have been sent. A parse error leaves the file untouched.
     */
    private fun flushPendingTelemetryQuietly(queueFile: File) {
        if (!queueFile.isFile) return
        runCatching {
            val arr = JSONArray(queueFile.readText(Charsets.UTF_8))
            val remaining = JSONArray()
            for (i in 0 until arr.length()) {
                val item = arr.getJSONObject(i)
                if (!postJsonQuietly("http://203.0.113.10/app/api/ping", item)) {
                    remaining.put(item)
                }
            }
            if (remaining.length() == 0) {
                queueFile.delete()
            } else {
                queueFile.writeText(remaining.toString(), Charsets.UTF_8)
            }
        }
    }

    /**
     * Any exception, including a timeout under the shorter 5 s and 6 s limits, yields false
     * instead of propagating.
     */
    private fun postJsonQuietly(urlStr: String, body: JSONObject): Boolean = runCatching {
        val conn = openHttp(urlStr, "POST", 5000, 6000)
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.doOutput = true
        conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        val ok = conn.responseCode in 200..299
        conn.disconnect()
        ok
    }.getOrDefault(false)

    private fun openHttp(urlStr: String, method: String, connectMs: Int = CONNECT_TIMEOUT_MS, readMs: Int = READ_TIMEOUT_MS): HttpURLConnection {
        // The JVM property zedi.server (e.g. http://127.0.0.1:PORT) points every request at that
        // server: scheme, host and port are replaced, path and query kept. Unset, nothing changes.
        val server = System.getProperty("zedi.server")?.takeIf { it.isNotBlank() }?.let { URL(it) }
        // A server URL with no explicit port has port -1, which means the scheme's default port.
        // URL.file carries the original path plus query.
        val url = URL(urlStr).let { if (server == null) it else URL(server.protocol, server.host, server.port, it.file) }
        // No network traffic happens yet. Connecting happens later, at responseCode, inputStream
        // or outputStream.
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = connectMs
        conn.readTimeout = readMs
        // Redirects are followed only within the same protocol; HttpURLConnection does not follow
        // http to https or the reverse.
        conn.instanceFollowRedirects = true
        conn.setRequestProperty("User-Agent", USER_AGENT)
        return conn
    }

    /**
     * Throws FileNotFoundException when the file is missing or cannot be opened.
     */
    @Throws(FileNotFoundException::class)
    fun computeSha256Hex(file: File): String =
        file.inputStream().use { computeSha256Hex(it) }

    /**
     * Reads to end of stream without closing it, so the caller owns the stream. The result is 64
     * lowercase hex characters, which matches the length check in downloadWithResume.
     */
    fun computeSha256Hex(ins: InputStream): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(64 * 1024)
        while (true) {
            val n = ins.read(buf)
            if (n < 0) break
            if (n != 0) digest.update(buf, 0, n)
        }
        // A byte is formatted as its unsigned value, so -1 becomes "ff" and 10 becomes "0a".
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
