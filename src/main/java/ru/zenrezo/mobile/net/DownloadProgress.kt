/*
 * Snapshot of byte counts, transfer speed and whether to suggest a VPN.
 */
package ru.zenrezo.mobile.net

data class DownloadProgress(
    val downloadedBytes: Long,
    val totalBytes: Long,
    val speedBps: Double,
    val showVpnHint: Boolean,
)
