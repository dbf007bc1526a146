package ru.zenrezo.mobile.ui

import ru.zenrezo.mobile.model.RemoteManifestSnapshot
import ru.zenrezo.mobile.net.ZediNetworkClient

/**
 * Exposes fetchManifest as a plain () -> RemoteManifestSnapshot function value.
 */
internal object ManifestFetch : () -> RemoteManifestSnapshot {
    override operator fun invoke(): RemoteManifestSnapshot =
        ZediNetworkClient.fetchManifest()
}
