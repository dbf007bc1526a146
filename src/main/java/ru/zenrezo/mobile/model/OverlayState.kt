/*
 * Immutable snapshot of the installed overlay: versions, counts, installed pack names and patch
 * details.
 */
package ru.zenrezo.mobile.model

data class OverlayState(
    val modVersion: String,
    val voicesCount: Int,
    val installedPacks: Set<String>,
    val patchedVersionId: String,
    val persSizeAfterPatch: Long,
    val updatedAtEpochSec: Long,
    val skippedUpstreamChangedCount: Int,
    val bundles: Map<String, OverlayBundleRecord>,
)
