/*
 * Immutable record of one patch bundle's paths, hashes and sizes.
 */
package ru.zenrezo.mobile.model

/**
 * Only pid, cid and cat are nullable; every other field is required.
 */
data class PatchBundleEntry(
    val name: String,
    val zipPath: String,
    val md5: String,
    val md5Full: String,
    val abSize: Long,
    val totalSize: Long,
    val baseHash: String,
    val baseMd5: String,
    val baseAbSize: Long,
    val metaFlag: Int,
    val pid: String?,
    val cid: Int?,
    val cat: Int?,
    val criticalSchema: Boolean,
)
