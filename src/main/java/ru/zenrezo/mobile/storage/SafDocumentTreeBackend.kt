/*
 * Maps slash-separated relative paths onto documents inside one granted document tree and reads,
 * writes, copies and deletes them through the content resolver. Each path is split into segments
 * and walked from the root document one level at a time, and each level's child listing is queried
 * once and then kept in a shared cache keyed by parent document id. Write operations first create
 * any missing directories and the target file, then open an output stream on the resulting
 * document URI. Creations, writes and deletes patch the cached listings in place, so later lookups
 * see these changes without querying the provider again.
 */
package ru.zenrezo.mobile.storage

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import ru.zenrezo.mobile.model.AccessMode
import ru.zenrezo.mobile.util.ZediLogger
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/**
 * Доступ через `DocumentsContract` к выбранному пользователем дереву документов (`SAF_DOCUMENT_TREE`).
 * Относительный путь маппится на `doc_id` документов в выбранном пользователем дереве.
 */
class SafDocumentTreeBackend(
    private val context: Context,
    private val treeUri: Uri,
    private val rootDocId: String,
) : GameFileBackend {

    override val mode: AccessMode = AccessMode.SAF_DOCUMENT_TREE

    /**
     * Snapshot of one child row from a listing; sizeBytes is the reported size, or the size last
     * written through this backend.
     */
    private data class SafNode(
        val docId: String,
        val uri: Uri,
        val isDirectory: Boolean,
        val sizeBytes: Long,
    )

    /**
     * Outer key is a parent document id, inner key is a child's display name. Listings are filled
     * lazily and are not refreshed, so changes made outside this backend stay invisible.
     */
    private val childrenCache = ConcurrentHashMap<String, ConcurrentHashMap<String, SafNode>>()

    /**
     * Trimming and the empty-segment filter drop extra separators, so "a//b/" becomes ["a", "b"],
     * and an empty or all-slash path yields no segments, meaning the root. Any path containing
     * "..", even inside a name, is rejected with IllegalArgumentException.
     */
    private fun splitSegments(relPath: String): List<String> =
        relPath
            .trim('/')
            .replace('\\', '/')
            .also { require(!it.contains("..")) { "Unsafe SAF path: $relPath" } }
            .split('/')
            .filter { it.isNotEmpty() }

    /**
     * Returns the cached child map for a directory, or queries the provider once to build it. Rows
     * without an id or name are skipped, a null size counts as 0, and a later row with the same
     * display name replaces an earlier one. A query failure is logged and rethrown.
     */
    private fun getChildrenMap(parentDocId: String): ConcurrentHashMap<String, SafNode> {
        childrenCache[parentDocId]?.let { return it }
        val map = ConcurrentHashMap<String, SafNode>()
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentDocId)
        val cursorProjection = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_SIZE,
        )
        runCatching {
            context.contentResolver.query(childrenUri, cursorProjection, null, null, null)?.use { c ->
                while (c.moveToNext()) {
                    val docId = c.getString(0) ?: continue
                    val displayName = c.getString(1) ?: continue
                    val mime = c.getString(2).orEmpty()
                    val size = if (c.isNull(3)) 0L else c.getLong(3)
                    val docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, docId)
                    val isDir = mime == DocumentsContract.Document.MIME_TYPE_DIR
                    map[displayName] = SafNode(
                        docId = docId,
                        uri = docUri,
                        isDirectory = isDir,
                        sizeBytes = size,
                    )
                }
            }
        }.onFailure { e ->
            ZediLogger.warn("SAF queryChildDocuments failed for $parentDocId: ${e.message}")
        }.getOrThrow()
        // If two threads built a listing at the same time, the first stored map wins and both
        // callers get that one instance.
        return childrenCache.putIfAbsent(parentDocId, map) ?: map
    }

    /**
     * For a path with no segments, the root is returned as a synthetic directory node without any
     * query. For "saves/slot1.dat", root's children are listed to find "saves", which must be a
     * directory, then its children are listed to return "slot1.dat". A missing segment or a
     * non-directory in the middle gives null.
     */
    private fun resolveNode(relPath: String): SafNode? {
        val segments = splitSegments(relPath)
        if (segments.isEmpty()) {
            return SafNode(
                docId = rootDocId,
                uri = DocumentsContract.buildDocumentUriUsingTree(treeUri, rootDocId),
                isDirectory = true,
                sizeBytes = 0L,
            )
        }
        var parentDocId = rootDocId
        for (index in segments.indices) {
            val segment = segments[index]
            val childMap = getChildrenMap(parentDocId)
            val node = childMap[segment] ?: return null
            if (index == segments.lastIndex) return node
            if (!node.isDirectory) return null
            parentDocId = node.docId
        }
        return null
    }

    /**
     * Walks every segment except the last and returns the document id of the final parent,
     * creating missing directories along the way. A same-named entry that is a file is not reused;
     * a directory is requested beside it. With no segments the loop does not run and the root id
     * is returned.
     */
    private fun ensureParentDocId(segments: List<String>): String {
        var current = rootDocId
        for (i in 0 until segments.size - 1) {
            val name = segments[i]
            val childMap = getChildrenMap(current)
            val existing = childMap[name]
            current = if (existing != null && existing.isDirectory) {
                existing.docId
            } else {
                val parentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, current)
                val created = DocumentsContract.createDocument(
                    context.contentResolver,
                    parentUri,
                    DocumentsContract.Document.MIME_TYPE_DIR,
                    name,
                ) ?: throw IOException("Не удалось создать папку $name")
                val docId = DocumentsContract.getDocumentId(created)
                childMap[name] = SafNode(
                    docId = docId,
                    uri = created,
                    isDirectory = true,
                    sizeBytes = 0L,
                )
                // A directory created here is known to be empty, so its cache starts empty and the
                // next walk needs no query for it.
                childrenCache[docId] = ConcurrentHashMap()
                docId
            }
        }
        return current
    }

    private fun openOrCreateFileUri(relPath: String, expectedSize: Long): Uri {
        val segments = splitSegments(relPath)
        val parentDocId = ensureParentDocId(segments)
        // An empty path throws NoSuchElementException here, because it has no last segment.
        val name = segments.last()
        val childMap = getChildrenMap(parentDocId)
        val existing = childMap[name]
        if (existing != null && !existing.isDirectory) {
            // An existing file keeps its URI; only the cached size is updated to the size about to
            // be written, so statSize matches the new content.
            childMap[name] = existing.copy(sizeBytes = expectedSize)
            return existing.uri
        }
        val parentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, parentDocId)
        val created = DocumentsContract.createDocument(
            context.contentResolver,
            parentUri,
            "application/octet-stream",
            name,
        ) ?: throw IOException("Не удалось создать файл $relPath")
        val docId = DocumentsContract.getDocumentId(created)
        childMap[name] = SafNode(
            docId = docId,
            uri = created,
            isDirectory = false,
            sizeBytes = expectedSize,
        )
        return created
    }

    override fun exists(relPath: String): Boolean = resolveNode(relPath) != null

    override fun statSize(relPath: String): Long? {
        val node = resolveNode(relPath) ?: return null
        return if (node.isDirectory) null else node.sizeBytes
    }

    override fun readBytes(relPath: String): ByteArray? {
        val node = resolveNode(relPath) ?: return null
        if (node.isDirectory) return null
        return context.contentResolver.openInputStream(node.uri)?.use { input ->
            input.readBytes()
        }
    }

    override fun readHeadUtf8(relPath: String, maxBytes: Int): String? {
        val node = resolveNode(relPath) ?: return null
        if (node.isDirectory) return null
        return context.contentResolver.openInputStream(node.uri)?.use { input ->
            val buf = ByteArray(maxBytes)
            val n = input.read(buf)
            // One read call fills at most maxBytes; zero or end of stream gives an empty string
            // rather than null.
            if (n <= 0) "" else String(buf, 0, n, Charsets.UTF_8)
        }
    }

    override fun listChildNames(relPath: String): List<String> {
        val node = resolveNode(relPath) ?: return emptyList()
        if (!node.isDirectory) return emptyList()
        // Names come straight from the cached listing, in the map's iteration order.
        return getChildrenMap(node.docId).keys.toList()
    }

    override fun writeBytesAtomic(relPath: String, data: ByteArray) {
        val uri = openOrCreateFileUri(relPath, data.size.toLong())
        context.contentResolver.openOutputStream(uri, "")?.use { out ->
            out.write(data)
            out.flush()
        } ?: throw IOException("Не удалось записать $relPath")
    }

    override fun writeFromLocalFile(localFile: File, relPath: String) {
        val uri = openOrCreateFileUri(relPath, localFile.length())
        context.contentResolver.openOutputStream(uri, "")?.use { out ->
            FileInputStream(localFile).use { input ->
                input.copyTo(out, bufferSize = 64 * 1024)
            }
            out.flush()
        } ?: throw IOException("Не удалось скопировать $relPath")
    }

    override fun copyInternal(srcRelPath: String, dstRelPath: String): Boolean {
        val srcNode = resolveNode(srcRelPath) ?: return false
        if (srcNode.isDirectory) return false
        // The destination's cached size is taken from the source's cached size, not from the bytes
        // copied.
        val dstUri = openOrCreateFileUri(dstRelPath, srcNode.sizeBytes)
        context.contentResolver.openInputStream(srcNode.uri)?.use { input ->
            context.contentResolver.openOutputStream(dstUri, "")?.use { output ->
                input.copyTo(output, bufferSize = 64 * 1024)
                output.flush()
            } ?: return false
        } ?: return false
        return true
    }

    override fun deletePath(relPath: String) {
        val segments = splitSegments(relPath)
        // An empty path names the root, which is never deleted.
        if (segments.isEmpty()) return
        val node = resolveNode(relPath) ?: return
        runCatching {
            DocumentsContract.deleteDocument(context.contentResolver, node.uri)
        }
        // The deleted entry is removed from its parent's cached listing; for a nested path, the
        // parent is resolved again by its joined path to find its document id.
        if (segments.size == 1) {
            childrenCache[rootDocId]?.remove(segments[0])
        } else {
            val parentNode = resolveNode(segments.dropLast(1).joinToString("/"))
            if (parentNode != null) {
                childrenCache[parentNode.docId]?.remove(segments.last())
            }
        }
        // Only the deleted directory's own listing is dropped from the cache.
        if (node.isDirectory) {
            childrenCache.remove(node.docId)
        }
    }
}
