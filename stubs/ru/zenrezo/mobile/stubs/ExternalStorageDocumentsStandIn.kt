// Stand-in for Android's external-storage documents provider (authority
// com.android.externalstorage.documents), which belongs to the phone and is absent under Robolectric.
// It serves a folder that stands for /storage/emulated/0 the way the real provider serves shared
// storage: document ids are "primary:<path under the folder>" ("primary:Android/data/<pkg>" is
// <folder>/Android/data/<pkg>), and it answers the calls the app and androidx DocumentFile make —
// query of a document and of its children, open (the mode parsed by ParcelFileDescriptor.parseMode,
// as the real provider does), create and delete. The documents part is a real DocumentsProvider,
// so Android's own code matches the URIs, checks that a document lies inside the granted tree and
// handles the create/delete calls. Robolectric's ContentResolver hands a query to the provider's
// pre-Android-O query(uri, projection, selection, args, sort), which DocumentsProvider makes final
// and refuses, so the provider registered for the authority is this thin ContentProvider: it passes
// every call on to the DocumentsProvider the way the platform's transport does.
package ru.zenrezo.mobile.stubs

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.pm.ProviderInfo
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.Root
import android.provider.DocumentsProvider
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileNotFoundException

class ExternalStorageDocumentsStandIn(
    private val storageRoot: File = File("/storage/emulated/0"),
) : ContentProvider() {

    private val documents = FolderDocumentsProvider(storageRoot)

    override fun attachInfo(context: Context, info: ProviderInfo?) {
        super.attachInfo(context, info)
        // The platform declares its provider exported, granting URI permissions and guarded by
        // MANAGE_DOCUMENTS; DocumentsProvider.attachInfo insists on exactly that.
        documents.attachInfo(context, ProviderInfo().apply {
            authority = info?.authority ?: AUTHORITY
            exported = true
            grantUriPermissions = true
            readPermission = android.Manifest.permission.MANAGE_DOCUMENTS
            writePermission = android.Manifest.permission.MANAGE_DOCUMENTS
        })
    }

    override fun onCreate(): Boolean = true

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? = documents.query(
        uri,
        projection?.map { it }?.toTypedArray(),
        ContentResolver.createSqlQueryBundle(selection, selectionArgs?.map { it }?.toTypedArray(), sortOrder)
            ?: Bundle(),
        null,
    )

    override fun getType(uri: Uri): String? = documents.getType(uri)

    override fun insert(uri: Uri, values: ContentValues?): Uri? = documents.insert(uri, values)

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        documents.delete(uri, selection, selectionArgs?.map { it }?.toTypedArray())

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = documents.update(uri, values, selection, selectionArgs?.map { it }?.toTypedArray())

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? =
        documents.call(method, arg, extras)

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? = documents.openFile(uri, mode)

    override fun openAssetFile(uri: Uri, mode: String, signal: CancellationSignal?): AssetFileDescriptor? =
        documents.openAssetFile(uri, mode, signal)

    override fun openTypedAssetFile(
        uri: Uri,
        mimeTypeFilter: String,
        opts: Bundle?,
        signal: CancellationSignal?,
    ): AssetFileDescriptor? = documents.openTypedAssetFile(uri, mimeTypeFilter, opts, signal)

    companion object {
        const val AUTHORITY = "com.android.externalstorage.documents"
        const val ROOT_ID = "primary"
    }

    /** The folder-backed documents provider: ids "primary:<relative path>" over [root]. */
    private class FolderDocumentsProvider(private val root: File) : DocumentsProvider() {

        override fun onCreate(): Boolean = true

        private fun fileForDocId(docId: String): File {
            val split = docId.indexOf(':')
            if (split < 0 || docId.substring(0, split) != ROOT_ID) {
                throw FileNotFoundException("No root for ${docId.substringBefore(':')}")
            }
            val path = docId.substring(split + 1)
            val target = if (path.isEmpty()) root else File(root, path)
            if (!target.exists()) throw FileNotFoundException("Missing file for $docId at $target")
            return target
        }

        private fun docIdForFile(file: File): String {
            val rel = file.canonicalFile.relativeTo(root.canonicalFile).invariantSeparatorsPath
            return "$ROOT_ID:$rel"
        }

        private fun includeFile(cursor: MatrixCursor, file: File) {
            val mime = if (file.isDirectory) {
                Document.MIME_TYPE_DIR
            } else {
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
                    ?: "application/octet-stream"
            }
            var flags = 0
            if (file.canWrite()) {
                flags = flags or Document.FLAG_SUPPORTS_DELETE or Document.FLAG_SUPPORTS_RENAME
                flags = flags or if (file.isDirectory) Document.FLAG_DIR_SUPPORTS_CREATE else Document.FLAG_SUPPORTS_WRITE
            }
            cursor.newRow()
                .add(Document.COLUMN_DOCUMENT_ID, docIdForFile(file))
                .add(Document.COLUMN_DISPLAY_NAME, file.name)
                .add(Document.COLUMN_MIME_TYPE, mime)
                .add(Document.COLUMN_SIZE, file.length())
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
                .add(Document.COLUMN_FLAGS, flags)
        }

        override fun queryRoots(projection: Array<out String>?): Cursor =
            MatrixCursor(projection ?: arrayOf(Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_FLAGS)).apply {
                newRow()
                    .add(Root.COLUMN_ROOT_ID, ROOT_ID)
                    .add(Root.COLUMN_DOCUMENT_ID, "$ROOT_ID:")
                    .add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE or Root.FLAG_SUPPORTS_IS_CHILD)
            }

        override fun queryDocument(documentId: String, projection: Array<out String>?): Cursor =
            MatrixCursor(projection ?: DEFAULT_PROJECTION).apply { includeFile(this, fileForDocId(documentId)) }

        override fun queryChildDocuments(
            parentDocumentId: String,
            projection: Array<out String>?,
            sortOrder: String?,
        ): Cursor {
            val parent = fileForDocId(parentDocumentId)
            val cursor = MatrixCursor(projection ?: DEFAULT_PROJECTION)
            parent.listFiles()?.forEach { includeFile(cursor, it) }
            return cursor
        }

        override fun isChildDocument(parentDocumentId: String, documentId: String): Boolean =
            try {
                val parent = fileForDocId(parentDocumentId).canonicalFile
                val doc = fileForDocId(documentId).canonicalFile
                doc.path == parent.path || doc.path.startsWith(parent.path + File.separator)
            } catch (e: java.io.IOException) {
                throw IllegalArgumentException("Failed to determine if $documentId is child of $parentDocumentId: $e")
            }

        override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor {
            val file = fileForDocId(documentId)
            // Android's own parser: "r", "w", "wt", "wa", "rw", "rwt"; anything else is refused
            // with IllegalArgumentException("Bad mode: <mode>").
            val pfdMode = ParcelFileDescriptor.parseMode(mode)
            return ParcelFileDescriptor.open(file, pfdMode)
        }

        override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String {
            val parent = fileForDocId(parentDocumentId)
            if (!parent.isDirectory) throw IllegalArgumentException("Parent document isn't a directory")
            // Like the platform, a name already taken gets " (1)", " (2)", … before its extension.
            var file = File(parent, displayName)
            var n = 0
            while (file.exists()) {
                n++
                val dot = displayName.lastIndexOf('.')
                file = if (mimeType != Document.MIME_TYPE_DIR && dot > 0) {
                    File(parent, "${displayName.substring(0, dot)} ($n)${displayName.substring(dot)}")
                } else {
                    File(parent, "$displayName ($n)")
                }
            }
            if (mimeType == Document.MIME_TYPE_DIR) {
                if (!file.mkdir()) throw IllegalStateException("Failed to mkdir $file")
            } else if (!file.createNewFile()) {
                throw IllegalStateException("Failed to touch $file")
            }
            return docIdForFile(file)
        }

        override fun deleteDocument(documentId: String) {
            val file = fileForDocId(documentId)
            if (!file.deleteRecursively()) throw IllegalStateException("Failed to delete $file")
        }

        companion object {
            val DEFAULT_PROJECTION = arrayOf(
                Document.COLUMN_DOCUMENT_ID,
                Document.COLUMN_MIME_TYPE,
                Document.COLUMN_DISPLAY_NAME,
                Document.COLUMN_LAST_MODIFIED,
                Document.COLUMN_FLAGS,
                Document.COLUMN_SIZE,
            )
        }
    }
}
