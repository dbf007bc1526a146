package ru.zenrezo.mobile.storage

import java.io.File

/**
 * Пакет, заранее положенный в Download/ZEDI_Packages: либо доступный напрямую файлом, либо
 * только через Wireless ADB по абсолютному пути на устройстве.
 */
data class StagedUsbPackage(
    val fileName: String,
    val sizeBytes: Long,
    val viaAdbRemotePath: String?,
    val directFile: File?,
)
