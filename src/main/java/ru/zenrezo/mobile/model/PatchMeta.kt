/*
 * Immutable patch description that groups its metadata with its bundle entries.
 */
package ru.zenrezo.mobile.model

/**
 * Data-class equality compares bundles element by element; idxPatchZipPath may be null.
 */
data class PatchMeta(
    val schemaVersion: Int,
    val gameId: String,
    val packageName: String,
    val packType: String,
    val loadPriority: Int,
    val version: String,
    val baseVersionId: String,
    val baseManifestName: String,
    val voicesCount: Int,
    val summary: String,
    val bundles: List<PatchBundleEntry>,
    val idxPatchZipPath: String?,
)
