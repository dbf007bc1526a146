/*
 * Describes one resolved package file, its checksum, its origin and whether it is deleted after
 * install.
 */
package ru.zenrezo.mobile.net

import java.io.File

data class ResolvedPackageItem(
    val packType: String,
    val fileName: String,
    val file: File,
    val sha256: String,
    val sourceKind: ResolvedSourceKind,
    val deleteAfterInstall: Boolean,
)
