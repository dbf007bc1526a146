/*
 * Finds a data backend for the target game and reads the installed overlay state through the patch
 * engine that matches the game. It records the result as cached mod state in preferences, then
 * gathers staged USB packages and the offline seed status. All three results are returned together
 * as one Triple.
 */
package ru.zenrezo.mobile.ui

import ru.zenrezo.mobile.model.OverlayState
import ru.zenrezo.mobile.net.AssetOfflineSeedSource
import ru.zenrezo.mobile.net.OfflineSeedManager
import ru.zenrezo.mobile.net.SeedInspectionSummary
import ru.zenrezo.mobile.patch.PatchEngine
import ru.zenrezo.mobile.patch.WutheringWavesPatchEngine
import ru.zenrezo.mobile.storage.GameDataAccessor
import ru.zenrezo.mobile.storage.StagedUsbPackage
import ru.zenrezo.mobile.util.ZediPrefs

suspend fun liveProbe(
    activity: MainActivity,
    tryConnectAdb: Boolean,
    targetGameId: String,
): Triple<OverlayState?, Map<String, StagedUsbPackage>, SeedInspectionSummary> {
    val backend = GameDataAccessor.resolveBackend(activity, tryConnectAdb, targetGameId)
    val state = if (backend == null) {
        null
    } else if (targetGameId == "wuthering_waves") {
        WutheringWavesPatchEngine.readOverlayState(backend)
    } else {
        PatchEngine.readOverlayState(backend)
    }

    // The cache is written only when a backend was found, so a null backend leaves the earlier
    // cached state as it was.
    if (state != null) {
        ZediPrefs.saveCachedModState(
            ctx = activity,
            installed = true,
            modVersion = state.modVersion,
            voicesCount = state.voicesCount,
            packsCsv = state.installedPacks.joinToString("+"),
            gameId = targetGameId,
        )
    } else if (backend != null) {
        // The backend was readable but no overlay state was found, so the game is recorded as not
        // installed with version "none".
        ZediPrefs.saveCachedModState(
            ctx = activity,
            installed = false,
            modVersion = "none",
            voicesCount = 0,
            packsCsv = "",
            gameId = targetGameId,
        )
    }

    // These lookups run whether or not a backend was found.
    val stagedUsbPackages = GameDataAccessor.findStagedUsbPackages(activity, targetGameId)
    val seedInspection = OfflineSeedManager.inspectSeedStatus(
        gameId = targetGameId,
        source = AssetOfflineSeedSource(activity),
        remoteManifest = activity.remoteManifest,
    )
    return Triple(state, stagedUsbPackages, seedInspection)
}
