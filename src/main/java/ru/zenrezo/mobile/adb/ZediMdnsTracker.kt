package ru.zenrezo.mobile.adb

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.ArrayDeque
import ru.zenrezo.mobile.util.ZediLogger

/**
 * Обнаружение портов «Беспроводной отладки» через mDNS (NsdManager): окно кода
 * (`_adb-tls-pairing._tcp`) и основной порт (`_adb-tls-connect._tcp`). Найденные хост и порт
 * отдаются в [onPairingPort] / [onConnectPort]. Без NSD (например, под Robolectric) только пишет
 * в журнал и ничего не находит — тогда используется порт, введённый вручную.
 */
class ZediMdnsTracker(
    private val context: Context,
    private val onPairingPort: (host: String, port: Int) -> Unit,
    private val onConnectPort: (host: String, port: Int) -> Unit,
) {
    private val lock = Any()
    private var nsd: NsdManager? = null
    private val listeners = mutableListOf<NsdManager.DiscoveryListener>()

    /** NsdManager resolves one service at a time on older Android, so resolves are queued. */
    private val resolveQueue = ArrayDeque<NsdServiceInfo>()
    private var resolving = false

    fun start() {
        synchronized(lock) {
            if (listeners.isNotEmpty()) return
            val manager = try {
                context.getSystemService(Context.NSD_SERVICE) as? NsdManager
            } catch (t: Throwable) {
                null
            }
            if (manager == null) {
                ZediLogger.warn("mDNS: NsdManager unavailable, using typed ports only")
                return
            }
            nsd = manager
            for (type in listOf(SERVICE_PAIRING, SERVICE_CONNECT)) {
                val listener = DiscoveryCallbacks()
                try {
                    manager.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener)
                    listeners.add(listener)
                } catch (t: Throwable) {
                    ZediLogger.warn("mDNS: discovery of $type not started: ${t.message}")
                }
            }
        }
    }

    fun stop() {
        synchronized(lock) {
            val manager = nsd
            listeners.forEach { l -> runCatching { manager?.stopServiceDiscovery(l) } }
            listeners.clear()
            resolveQueue.clear()
            resolving = false
            nsd = null
        }
    }

    private fun enqueueResolve(info: NsdServiceInfo) {
        synchronized(lock) {
            if (nsd == null) return
            resolveQueue.addLast(info)
            if (!resolving) resolveNextLocked()
        }
    }

    /** [lock] is held by the caller. */
    private fun resolveNextLocked() {
        val manager = nsd
        val next = resolveQueue.pollFirst()
        if (manager == null || next == null) {
            resolving = false
            return
        }
        resolving = true
        try {
            @Suppress("DEPRECATION")
            manager.resolveService(next, ResolveCallbacks())
        } catch (t: Throwable) {
            ZediLogger.warn("mDNS: resolve of ${next.serviceName} failed to start: ${t.message}")
            resolveNextLocked()
        }
    }

    private fun onResolved(info: NsdServiceInfo) {
        @Suppress("DEPRECATION")
        val host = (info.host as? Inet4Address)?.hostAddress ?: return
        val port = info.port
        if (port !in 1..65535) return
        // Other phones on the same Wi-Fi announce their own Wireless Debugging; only this device's
        // addresses count (when they are known).
        val own = getLocalIpv4Candidates(context)
        if (own.isNotEmpty() && host !in own) {
            ZediLogger.info("mDNS: ignoring ${info.serviceType} at $host:$port (another device)")
            return
        }
        ZediLogger.info("mDNS: ${info.serviceType} at $host:$port")
        // The type may come back with dots around it, e.g. "._adb-tls-pairing._tcp".
        if (info.serviceType.contains(SERVICE_PAIRING_NAME)) onPairingPort(host, port) else onConnectPort(host, port)
    }

    private inner class DiscoveryCallbacks : NsdManager.DiscoveryListener {
        override fun onDiscoveryStarted(serviceType: String) = ZediLogger.info("mDNS: discovering $serviceType")
        override fun onDiscoveryStopped(serviceType: String) = ZediLogger.info("mDNS: stopped $serviceType")
        override fun onServiceFound(serviceInfo: NsdServiceInfo) = enqueueResolve(serviceInfo)
        override fun onServiceLost(serviceInfo: NsdServiceInfo) = ZediLogger.info("mDNS: lost ${serviceInfo.serviceName}")
        override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) =
            ZediLogger.warn("mDNS: start discovery $serviceType failed ($errorCode)")
        override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) =
            ZediLogger.warn("mDNS: stop discovery $serviceType failed ($errorCode)")
    }

    private inner class ResolveCallbacks : NsdManager.ResolveListener {
        override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
            ZediLogger.warn("mDNS: resolve ${serviceInfo.serviceName} failed ($errorCode)")
            synchronized(lock) { resolveNextLocked() }
        }

        override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
            try {
                onResolved(serviceInfo)
            } catch (t: Throwable) {
                ZediLogger.warn("mDNS: resolved-service callback failed: ${t.message}")
            }
            synchronized(lock) { resolveNextLocked() }
        }
    }

    companion object {
        private const val SERVICE_PAIRING_NAME = "_adb-tls-pairing"
        const val SERVICE_PAIRING = "_adb-tls-pairing._tcp"
        const val SERVICE_CONNECT = "_adb-tls-connect._tcp"

        /** Собственные IPv4-адреса устройства (без loopback), активные интерфейсы. */
        fun getLocalIpv4Candidates(context: Context): List<String> {
            val out = linkedSetOf<String>()
            try {
                val ifaces = NetworkInterface.getNetworkInterfaces() ?: return emptyList()
                for (iface in ifaces.toList()) {
                    if (!iface.isUp || iface.isLoopback) continue
                    for (addr in iface.inetAddresses.toList()) {
                        if (addr is Inet4Address && !addr.isLoopbackAddress) {
                            addr.hostAddress?.let { out.add(it) }
                        }
                    }
                }
            } catch (t: Throwable) {
                ZediLogger.warn("Local IPv4 enumeration failed: ${t.message}")
            }
            return out.toList()
        }
    }
}
