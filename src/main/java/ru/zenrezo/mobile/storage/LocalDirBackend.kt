/*
 * Implements the backend with plain File calls rooted at one directory, and every relative path
 * passes through resolveSafe first. Writes go to a sibling .zedi_tmp file that is then renamed
 * into place, with a direct write as fallback.
 */
package ru.zenrezo.mobile.storage

import java.io.File
import java.io.FileInputStream
import ru.zenrezo.mobile.model.AccessMode

class LocalDirBackend(
    private val rootDir: File,
    override val mode: AccessMode = AccessMode.DIRECT_ALL_FILES
) : GameFileBackend {

    /**
     * Leading slashes are stripped and backslashes become slashes, so "/Bundles\a.ab" resolves to
     * Bundles/a.ab under rootDir. Any path containing ".." throws IllegalArgumentException.
     */
    private fun resolveSafe(relPath: String): File {
        val clean = relPath.trimStart('/').replace('\\', '/')
        require(!clean.contains("..")) { "Unsafe relative path: $relPath" }
        return File(rootDir, clean)
    }

    override fun exists(relPath: String): Boolean {
        return resolveSafe(relPath).exists()
    }

    override fun statSize(relPath: String): Long? {
        val f = resolveSafe(relPath)
        return if (f.isFile) f.length() else null
    }

    override fun readBytes(relPath: String): ByteArray? {
        val f = resolveSafe(relPath)
        return if (f.isFile) f.readBytes() else null
    }

    override fun readHeadUtf8(relPath: String, maxBytes: Int): String? {
        val f = resolveSafe(relPath)
        if (!f.isFile) return null
        return FileInputStream(f).use { input ->
            val buf = ByteArray(maxBytes)
            // A single read call may return fewer than maxBytes even for a longer file. An empty
            // file yields "".
            val n = input.read(buf)
            if (n <= 0) "" else String(buf, 0, n, Charsets.UTF_8)
        }
    }

    override fun listChildNames(relPath: String): List<String> {
        val dir = resolveSafe(relPath)
        return if (dir.isDirectory) dir.list()?.toList() ?: emptyList() else emptyList()
    }

    override fun writeBytesAtomic(relPath: String, data: ByteArray) {
        val f = resolveSafe(relPath)
        f.parentFile?.mkdirs()
        val temp = File(f.parentFile, f.name + ".zedi_tmp")
        temp.writeBytes(data)
        // If the rename fails, the data is written straight to the target and the temp file is
        // removed.
        if (!temp.renameTo(f)) {
            f.writeBytes(data)
            temp.delete()
        }
    }

    override fun writeFromLocalFile(localFile: File, relPath: String) {
        val target = resolveSafe(relPath)
        target.parentFile?.mkdirs()
        val temp = File(target.parentFile, target.name + ".zedi_tmp")
        localFile.copyTo(temp, overwrite = true)
        if (!temp.renameTo(target)) {
            localFile.copyTo(target, overwrite = true)
            temp.delete()
        }
    }

    override fun copyInternal(srcRelPath: String, dstRelPath: String): Boolean {
        val src = resolveSafe(srcRelPath)
        // Returns false only when the source is not a file; copy errors propagate as exceptions.
        if (!src.isFile) return false
        val dst = resolveSafe(dstRelPath)
        dst.parentFile?.mkdirs()
        src.copyTo(dst, overwrite = true)
        return true
    }

    override fun deletePath(relPath: String) {
        val f = resolveSafe(relPath)
        // A directory is removed with all its contents; a missing path just makes delete return
        // false.
        if (f.isDirectory) f.deleteRecursively() else f.delete()
    }
}
