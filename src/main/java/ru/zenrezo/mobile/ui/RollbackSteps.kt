/*
 * Restores a game's original files through the given backend, then clears the cached mod state and
 * sends a rollback telemetry ping. Restore progress is posted to the progress title and bar on the
 * UI thread.
 */
package ru.zenrezo.mobile.ui

import ru.zenrezo.mobile.model.MobileGameSpec
import ru.zenrezo.mobile.net.ZediNetworkClient
import ru.zenrezo.mobile.patch.PatchEngine
import ru.zenrezo.mobile.patch.WutheringWavesPatchEngine
import ru.zenrezo.mobile.storage.GameFileBackend
import ru.zenrezo.mobile.util.ZediPrefs

internal suspend fun MainActivity.runRollbackSteps(
    targetGameId: String,
    backend: GameFileBackend,
    activeSpec: MobileGameSpec
) {
    val reportRollbackProgress: (String, Int) -> Unit = { message, percent ->
        runOnUiThread {
            progressTitleTv.text = message
            progressBar.progress = percent
        }
    }

    // Only this game id has its own restore engine; every other id goes through the generic one.
    if (targetGameId == "wuthering_waves") {
        WutheringWavesPatchEngine.restoreOriginalFiles(backend, reportRollbackProgress)
    } else {
        PatchEngine.restoreOriginalFiles(backend, reportRollbackProgress)
    }
    // Runs only after the restore returns without throwing, so a failed restore leaves the cached
    // mod state as it was.
    ZediPrefs.saveCachedModState(this, false, "none", 0, "", gameId = targetGameId)
    ZediNetworkClient.sendTelemetryPing(this, event = "rollback", activeGameId = targetGameId, detail = "Восстановлены оригинальные файлы ${activeSpec.title}")
}
