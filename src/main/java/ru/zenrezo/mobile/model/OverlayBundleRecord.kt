/*
 * Immutable per-bundle record holding hashes, sizes, optional identifiers, a pack type and a load
 * priority.
 */
package ru.zenrezo.mobile.model

data class OverlayBundleRecord(
    val name: String,
    val md5: String,
    val md5Full: String,
    val abSize: Long,
    val totalSize: Long,
    val baseHash: String,
    val metaFlag: Int,
    val pid: String?,
    val cid: Int?,
    val cat: Int?,
    val packType: String,
    val loadPriority: Int,
    val hadCleanOriginalInPers: Boolean,
)
