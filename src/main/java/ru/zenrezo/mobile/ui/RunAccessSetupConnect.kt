/*
 * Connects over wireless debugging on the IO dispatcher, then back on the caller's context reports
 * a status message through the callback and refreshes part or all of the activity's UI.
 */
package ru.zenrezo.mobile.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.zenrezo.mobile.storage.ZediAdbManager
import ru.zenrezo.mobile.util.ZediPrefs

/**
 * Фоновое подключение по беспроводной отладке с сообщением о результате через [cb].
 */
internal suspend fun runAccessSetupConnect(
    adb: ZediAdbManager,
    activity: MainActivity,
    connectPort: Int,
    cb: (message: String, connected: Boolean) -> Unit,
) {
    // A non-positive port falls back to the manager's discovered port, so 0 or -1 uses
    // discoveredConnectPort.
    val port = if (connectPort > 0) connectPort else adb.discoveredConnectPort
    val connected = withContext(Dispatchers.IO) {
        adb.ensureConnected(activity, explicitPort = port)
    }
    if (connected) {
        cb("Беспроводная отладка активна!", true)
        activity.refreshUiState(false)
    } else {
        // On failure, a missing pairing flag selects the re-pair message; otherwise the user is
        // asked to check that wireless debugging is on.
        val paired = ZediPrefs.isAdbPaired(activity)
        val msg = when {
            !paired ->
                "Ключ отладки сброшен системой — выполните повторное сопряжение по 6-значному коду."
            else ->
                "Не удалось подключиться. Проверьте, что «Беспроводная отладка» включена " +
                    "(при необходимости укажите 5 цифр основного порта с её экрана)."
        }
        cb(msg, false)
        activity.refreshAccessBadgeOnly()
    }
}
