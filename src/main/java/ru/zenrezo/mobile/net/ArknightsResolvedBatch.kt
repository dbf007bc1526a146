/*
 * Groups the resolved packages with an optional live manifest, an online flag and the pack types
 * to retain.
 */
package ru.zenrezo.mobile.net

import ru.zenrezo.mobile.model.RemoteManifestSnapshot

data class ArknightsResolvedBatch(
    val liveManifest: RemoteManifestSnapshot?,
    val isOnline: Boolean,
    val packages: List<ResolvedPackageItem>,
    val retainPackTypes: Set<String>,
)
