/*
 * Describes one downloadable package: its version, location, checksum, size, voice count and
 * summary.
 */
package ru.zenrezo.mobile.model

data class RemotePkgSpec(
    val version: String,
    val url: String,
    val sha256: String,
    val sizeBytes: Long,
    val voicesCount: Int,
    val summary: String,
)
