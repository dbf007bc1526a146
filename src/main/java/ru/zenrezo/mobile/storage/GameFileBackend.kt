/*
 * Defines the operations every storage route offers on paths relative to a game's files folder.
 * listChildNames defaults to an empty list, so a route that doesn't override it reports no
 * children.
 */
package ru.zenrezo.mobile.storage

import java.io.File
import ru.zenrezo.mobile.model.AccessMode

interface GameFileBackend {
    val mode: AccessMode

    fun exists(relPath: String): Boolean
    fun statSize(relPath: String): Long?

    fun readBytes(relPath: String): ByteArray?

    fun readHeadUtf8(relPath: String, maxBytes: Int = 256): String?

    fun listChildNames(relPath: String): List<String> = emptyList()

    fun writeBytesAtomic(relPath: String, data: ByteArray)
    fun writeFromLocalFile(localFile: File, relPath: String)

    fun copyInternal(srcRelPath: String, dstRelPath: String): Boolean

    fun deletePath(relPath: String)
}
