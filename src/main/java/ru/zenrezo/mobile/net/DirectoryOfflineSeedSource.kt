/*
 * Reads offline seed files from a directory on disk as plain file streams.
 */
package ru.zenrezo.mobile.net

import java.io.File
import java.io.FileInputStream
import java.io.InputStream

class DirectoryOfflineSeedSource(
    private val seedDir: File,
) : OfflineSeedSource {
    override fun exists(fileName: String): Boolean {
        val f = File(seedDir, fileName)
        // Files of 128 bytes or fewer count as absent.
        return f.isFile && f.length() > 128L
    }

    override fun openStream(fileName: String): InputStream = FileInputStream(File(seedDir, fileName))

    /**
     * Returns the length of any regular file, with no minimum size.
     */
    override fun declaredSizeBytes(fileName: String): Long? = File(seedDir, fileName).takeIf { it.isFile }?.length()
}
