/*
 * Serves offline seed files from the APK's offline_seed asset folder, listing the folder's names
 * once on first use and reading sizes from asset file descriptors.
 */
package ru.zenrezo.mobile.net

import android.content.Context
import java.io.InputStream

class AssetOfflineSeedSource(
    context: Context,
) : OfflineSeedSource {
    private val appContext = context.applicationContext
    override val immutableCacheKey: String = "apk_assets:${appContext.packageName}"
    private val availableNames: Set<String> by lazy {
        // A failed or null listing becomes an empty set, so exists then returns false for every
        // name.
        runCatching { appContext.assets.list("offline_seed")?.toSet().orEmpty() }.getOrDefault(emptySet())
    }

    override fun exists(fileName: String): Boolean = fileName in availableNames

    override fun openStream(fileName: String): InputStream {
        return appContext.assets.open("offline_seed/$fileName")
    }

    override fun declaredSizeBytes(fileName: String): Long? {
        if (!exists(fileName)) return null
        return runCatching {
            // A failure in openFd, such as on a compressed asset, becomes null instead of an
            // exception.
            appContext.assets.openFd("offline_seed/$fileName").use { it.length }
        }.getOrNull()
    }
}
