/*
 * Groups overlay flags, reapplied and skipped bundle counts, the active version id and elapsed
 * milliseconds.
 */
package ru.zenrezo.mobile.patch

data class VerifyOutcome(
    val hasInstalledOverlay: Boolean,
    val wasAlreadyClean: Boolean,
    val reappliedBundlesCount: Int,
    val skippedUpstreamChangedCount: Int,
    val activeVersionId: String,
    val elapsedMs: Long,
)
