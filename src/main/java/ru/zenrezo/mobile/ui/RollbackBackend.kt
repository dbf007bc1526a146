/*
 * Resolves which file backend a rollback of the given game uses, passing tryConnectAdb so the
 * accessor may attempt an ADB connection.
 */
package ru.zenrezo.mobile.ui

import ru.zenrezo.mobile.storage.GameDataAccessor
import ru.zenrezo.mobile.storage.GameFileBackend

suspend fun MainActivity.resolveRollbackBackend(targetGameId: String): GameFileBackend? {
    return GameDataAccessor.resolveBackend(this, tryConnectAdb = true, targetGameId)
}
