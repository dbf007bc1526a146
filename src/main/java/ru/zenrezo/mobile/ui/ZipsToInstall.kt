/*
 * Decides which package zip files to install for a game. Explicit local zips are used as they are.
 * Otherwise OfflineSeedManager resolves packages and is given hooks for ADB file copy, manifest
 * fetch, resumable download, cancellation and progress. The function also passes results back
 * through Ref holders: the pack types to retain and the SHA-256 of the text and voice packages.
 */
package ru.zenrezo.mobile.ui

import android.graphics.Color
import android.view.View
import java.io.File
import kotlin.jvm.internal.Ref
import ru.zenrezo.mobile.net.AssetOfflineSeedSource
import ru.zenrezo.mobile.net.OfflineSeedManager
import ru.zenrezo.mobile.net.ZediNetworkClient
import ru.zenrezo.mobile.storage.GameDataAccessor
import ru.zenrezo.mobile.storage.ZediAdbManager
import ru.zenrezo.mobile.util.ZediPrefs

suspend fun zipsToInstall(
    explicitLocalZips: List<File>?,
    activity: MainActivity,
    targetGameId: String,
    dlDir: File,
    seedStageDir: File,
    retainPackTypes: Ref.ObjectRef<Set<String>>,
    installedTextSha: Ref.ObjectRef<String>,
    installedVoiceSha: Ref.ObjectRef<String>,
): List<File> {
    // A null or empty list goes on to resolution; when explicit zips are returned, the three Ref
    // outputs are left unchanged.
    if (!explicitLocalZips.isNullOrEmpty()) return explicitLocalZips
    val installMode = ZediPrefs.getInstallMode(activity, targetGameId)
    val stagedUsbPackages = GameDataAccessor.findStagedUsbPackages(activity, targetGameId)
    val resolved = OfflineSeedManager.resolveGamePackages(
        targetGameId,
        installMode,
        dlDir,
        seedStageDir,
        AssetOfflineSeedSource(activity),
        stagedUsbPackages,
        { remotePath, localDst ->
            ZediAdbManager.getInstance(activity).copyRemoteToLocalFile(activity, remotePath, localDst)
        },
        { ZediNetworkClient.fetchManifest() },
        { url, dst, sha, progCb ->
            ZediNetworkClient.downloadWithResume(url, dst, sha, activity::cancelDownloadRequested, progCb)
        },
        activity::cancelDownloadRequested,
    ) { title, percent, detail, vpnNeeded ->
        activity.runOnUiThread {
            activity.progressTitleTv.text = title
            activity.progressBar.progress = percent
            activity.progressDetailTv.text = detail
            activity.vpnHintBanner.visibility = if (vpnNeeded) View.VISIBLE else View.GONE
        }
    }
    // The activity's manifest and the server badge are updated only when resolution brought back a
    // live manifest.
    if (resolved.liveManifest != null) {
        activity.runOnUiThread {
            activity.remoteManifest = resolved.liveManifest
            activity.serverBadgeTv.text = "● Сервер ZEDI онлайн"
            activity.serverBadgeTv.setTextColor(Color.parseColor("#34D399"))
        }
    }
    retainPackTypes.element = resolved.retainPackTypes
    // For each type the first matching package wins; if no package has that type, the SHA becomes
    // an empty string through orEmpty.
    installedTextSha.element = resolved.packages.firstOrNull { it.packType == "text" }?.sha256.orEmpty()
    installedVoiceSha.element = resolved.packages.firstOrNull { it.packType == "voice" }?.sha256.orEmpty()
    // Only the files are returned, in the order the resolver gave them.
    return resolved.packages.map { it.file }
}
