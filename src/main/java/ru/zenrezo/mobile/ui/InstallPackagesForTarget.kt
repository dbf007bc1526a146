/*
 * Runs a package install for one game and returns the resulting OverlayState. The engine is chosen
 * by game id, and progress is shown in MainActivity's progress views.
 */
package ru.zenrezo.mobile.ui

import android.view.View
import java.io.File

import ru.zenrezo.mobile.model.OverlayState
import ru.zenrezo.mobile.patch.PatchEngine
import ru.zenrezo.mobile.patch.WutheringWavesPatchEngine
import ru.zenrezo.mobile.storage.GameFileBackend

internal fun installPackagesForTarget(
    targetGameId: String,
    backend: GameFileBackend,
    zipsToInstall: List<File>,
    workDir: File,
    retainPackTypes: Set<String>,
    activity: MainActivity,
): OverlayState {
    val progressCb = { message: String, progress: Int ->
        activity.runOnUiThread {
            activity.vpnHintBanner.visibility = View.GONE
            activity.progressTitleTv.text = message
            activity.progressBar.progress = progress
            activity.progressDetailTv.text =
                "Режим доступа: ${backend.mode.labelRu}"
        }
    }
    // Only the exact id "wuthering_waves" uses its own engine. Every other id goes to PatchEngine,
    // which gets the same arguments under different parameter names.
    return if (targetGameId == "wuthering_waves") {
        WutheringWavesPatchEngine.installPackages(
            backend = backend,
            zipsToInstall = zipsToInstall,
            workDir = workDir,
            progressCb = progressCb,
            retainPackTypes = retainPackTypes,
        )
    } else {
        PatchEngine.installPackages(
            backend = backend,
            zipFiles = zipsToInstall,
            tempWorkDir = workDir,
            onProgress = progressCb,
            retainPackTypes = retainPackTypes,
        )
    }
}
