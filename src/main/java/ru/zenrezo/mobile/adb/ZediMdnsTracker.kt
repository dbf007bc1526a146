package ru.zenrezo.mobile.adb

import android.content.Context

/**
 * Обнаружение портов «Беспроводной отладки» через mDNS (NsdManager).
 */
class ZediMdnsTracker(
    private val context: Context,
    private val onPairingPort: (host: String, port: Int) -> Unit,
    private val onConnectPort: (host: String, port: Int) -> Unit,
) {
    fun start() {
        throw NotImplementedError("ZediMdnsTracker.start: issue 3")
    }

    fun stop() {
        throw NotImplementedError("ZediMdnsTracker.stop: issue 3")
    }

    companion object {
        fun getLocalIpv4Candidates(context: Context): List<String> =
            throw NotImplementedError("ZediMdnsTracker.getLocalIpv4Candidates: issue 3")
    }
}
