/*
 * Candidate URLs are tried in order, each passing the manifest hash to the resumable download; a
 * failure is logged and the next URL tried. Only when every URL fails is the last error rethrown.
 * After a good download, the shell install runs only if pairing, a live connection and a /storage/
 * path all hold. A non-success output or an exception there still ends in false rather than
 * throwing.
 */
package ru.zenrezo.mobile.ui

import java.io.File
import java.util.Locale
import ru.zenrezo.mobile.model.RemoteManifestSnapshot
import ru.zenrezo.mobile.net.ZediNetworkClient
import ru.zenrezo.mobile.storage.ZediAdbManager
import ru.zenrezo.mobile.util.ZediLogger
import ru.zenrezo.mobile.util.ZediPrefs

/**
 * Downloads the launcher APK from the first candidate URL that works, reporting progress on the UI,
 * then tries a silent install through Wireless ADB shell.
 *
 * Returns true only when the silent install succeeded; false means the caller should fall back to
 * the regular installer UI.
 */
suspend fun MainActivity.silentInstalled(
    candidateUrls: List<String>,
    apkFile: File,
    manifest: RemoteManifestSnapshot
): Boolean {
    var downloadOk = false
    var lastError: Throwable? = null
    for (tryUrl in candidateUrls) {
        try {
            ZediNetworkClient.downloadWithResume(tryUrl, apkFile, manifest.launcherSha256, { false }) { prog ->
                runOnUiThread {
                    val bytesDone = prog.downloadedBytes
                    val total = prog.totalBytes
                    // For example, 30 MB of 60 MB gives 50; when the total is unknown (0 or less)
                    // the bar shows 50 as a placeholder.
                    val pct = if (total > 0) ((bytesDone * 100L) / total).toInt().coerceIn(0, 100) else 50
                    val mbDone = bytesDone / (1024.0 * 1024.0)
                    val mbTotal = total / (1024.0 * 1024.0)
                    val statusStr = "Обновление ZEDI Mobile v${manifest.launcherVersion} ($pct%)"
                    // The total is raised to at least the downloaded amount, so the text never
                    // reads 12.0 / 0.0 МБ when the size is unknown.
                    val subStr = String.format(Locale.US, "%.1f / %.1f МБ", mbDone, mbTotal.coerceAtLeast(mbDone))
                    
                    progressTitleTv.text = statusStr
                    progressBar.progress = pct
                    progressDetailTv.text = subStr
                    
                    // Mirrors the same progress into the mandatory update dialog when one is
                    // shown.
                    activeMandatoryUpdateDialog?.updateProgress?.invoke(statusStr, pct, subStr)
                }
            }
            downloadOk = true
            break
        } catch (e: Throwable) {
            ZediLogger.warn("Self-update URL attempt failed ($tryUrl): ${e.message}")
            lastError = e
        }
    }

    if (!downloadOk) {
        // Rethrows the last URL's error; the generic exception covers an empty candidate list.
        throw lastError ?: IllegalStateException("Не удалось скачать обновление ZEDI_Mobile.apk")
    }

    // Attempt silent background installation via Wireless ADB Shell
    val manager = ZediAdbManager.getInstance(this)
    // All three checks must hold; the path check limits the shell install to files under shared
    // storage.
    if (ZediPrefs.isAdbPaired(this) && manager.isConnected() && apkFile.absolutePath.startsWith("/storage/")) {
        try {
            runOnUiThread {
                progressTitleTv.text = "Установка обновления ZEDI Mobile v${manifest.launcherVersion}..."
                progressBar.progress = 96
                activeMandatoryUpdateDialog?.updateProgress?.invoke("Установка ZEDI Mobile v${manifest.launcherVersion}...", 96, "Автоматическая установка пакета")
            }
            // Quoting keeps spaces or shell characters in the path as one argument.
            val safePath = ZediAdbManager.shellQuote(apkFile.absolutePath)
            // -r replaces the installed app and -d allows a version downgrade.
            val shellOut = manager.execShell(this, "pm install -r -d $safePath", timeoutSec = 45)
            // Success is judged only by this word appearing in the shell output, ignoring case.
            if (shellOut.contains("Success", ignoreCase = true)) {
                ZediLogger.info("Silent self-update via Wireless ADB succeeded!")
                return true
            } else {
                ZediLogger.info("Shell pm install note (falling back to FileProvider UI): ${shellOut.take(160)}")
            }
        } catch (e: Throwable) {
            ZediLogger.warn("Shell pm install fallback to FileProvider: ${e.message}")
        }
    }
    // Reached on every path where the shell install was skipped, failed or threw.
    return false
}
