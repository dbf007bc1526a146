/*
 * Copies a user-picked content URI into a cache zip file and returns that file.
 */
package ru.zenrezo.mobile.ui

import android.net.Uri
import java.io.File

suspend fun MainActivity.copyPickedZip(uri: Uri): File {
    // The fixed name means each pick overwrites the previous copy; the external cache is used when
    // available, otherwise the internal cache.
    val out = File(externalCacheDir ?: cacheDir, "picked_zedi_pack.zip")
    val stream = contentResolver.openInputStream(uri)
        ?: throw IllegalStateException("Не удалось прочитать выбранный архив")
    stream.use { input ->
        out.outputStream().use { output ->
            input.copyTo(output, bufferSize = 64 * 1024)
        }
    }
    return out
}
