package ru.zenrezo.mobile.net

import java.io.InputStream

interface OfflineSeedSource {
    /**
     * Null by default, so sources without a fixed key, such as a plain directory, need not
     * override it.
     */
    val immutableCacheKey: String? get() = null

    fun exists(fileName: String): Boolean

    fun openStream(fileName: String): InputStream

    /** Best-effort размер по метаданным ассета/файла без чтения тела. */
    fun declaredSizeBytes(fileName: String): Long? = null
}
