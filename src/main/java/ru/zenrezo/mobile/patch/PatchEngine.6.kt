package ru.zenrezo.mobile.patch

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

class PatchEngine {

    fun computeFileMd5Hex(file: File): String {
        val md = MessageDigest.getInstance("MD5")
        val buffer = ByteArray(64 * 1024)
        FileInputStream(file).use { fis ->
            while (true) {
                val read = fis.read(buffer)
                // read returns -1 at end of file.
                if (read <= 0) break
                md.update(buffer, 0, read)
            }
        }
        val digest = md.digest()
        // Each of the 16 digest bytes becomes two lowercase hex digits, so the result is always 32
        // characters.
        return digest.joinToString(separator = "") { b -> "%02x".format(b) }
    }

    private data class PreparedZipSpec(
        val file: File,
        val packType: String,
        val loadPriority: Int,
    )
}
