package ru.zenrezo.mobile.ui

import ru.zenrezo.mobile.model.MobileGameSpec
import ru.zenrezo.mobile.model.OverlayState
import ru.zenrezo.mobile.net.ZediNetworkClient

/**
 * После успешной установки: телеметрия об установленном русификаторе.
 */
internal fun reportInstallComplete(
    activity: MainActivity,
    targetGameId: String,
    spec: MobileGameSpec,
    state: OverlayState,
) {
    // gameRunning is always false for this event, and the call's result is not used.
    ZediNetworkClient.sendTelemetryPing(
        context = activity,
        event = "install_complete",
        activeGameId = targetGameId,
        gameRunning = false,
        detail =
            buildString {
                append("Установлен русификатор ")
                append(spec.title)
                append(" Android v")
                append(state.modVersion)
                append(" (")
                // Packs are joined with "+", so [base, voice] gives "(base+voice)" and an empty
                // collection gives "()".
                append(state.installedPacks.joinToString("+"))
                append(")")
            },
    )
}
