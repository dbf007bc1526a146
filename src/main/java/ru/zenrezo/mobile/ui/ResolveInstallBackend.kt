/*
 * Asks GameDataAccessor for the game's file backend, with its flag set to true; the result may be
 * null.
 */
package ru.zenrezo.mobile.ui

import ru.zenrezo.mobile.storage.GameDataAccessor
import ru.zenrezo.mobile.storage.GameFileBackend

internal fun resolveInstallBackend(
    activity: MainActivity,
    targetGameId: String,
): GameFileBackend? = GameDataAccessor.resolveBackend(activity, true, targetGameId)
