// Stand-in for the phone's Wireless Debugging (adbd), written from the client code in adb/. Two
// loopback ports: the pairing port (TLS 1.3, SPAKE2 server side through the project's own
// ZediSpake2Factory/ZediPairingAuthCipher, AES-GCM PeerInfo exchange; it remembers the client's
// RSA key) and the connect port (CNXN → STLS → TLS 1.3 with the client's certificate checked
// against the paired keys → "shell:" streams run by /bin/sh on this machine, output sent back as
// WRTE frames, each acknowledged by OKAY, then CLSE). A key that never paired is refused.
// With [deviceStorage] set, shells see that folder as /storage/emulated/0 (a private mount
// namespace per command through `unshare -m`, root only), as a phone's shell sees shared storage
// the app itself may not read; without it they see this machine's file system as it is.
package ru.zenrezo.mobile.stubs

import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.security.Principal
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPublicKey
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509ExtendedKeyManager
import javax.net.ssl.X509ExtendedTrustManager
import org.conscrypt.Conscrypt
import ru.zenrezo.mobile.adb.ZediAdbClient
import ru.zenrezo.mobile.adb.ZediPairingAuthCipher
import ru.zenrezo.mobile.adb.ZediPairingClient
import ru.zenrezo.mobile.adb.ZediSpake2Factory
import ru.zenrezo.mobile.storage.AdbKeyStore

/**
 * Start: `WirelessDebuggingStandIn(pairingCode = "123456").start()`, then give the app
 * `127.0.0.1`, [pairingPort] and [connectPort]; [close] stops both ports. [authorizeKey] adds a key
 * as if it had paired before (adbd's adb_keys). [shellCommands] records every shell command run.
 */
class WirelessDebuggingStandIn(
    val pairingCode: String = (100000 + SecureRandom().nextInt(900000)).toString(),
    private val deviceGuid: String = "adb-ZEDISTANDIN-" + (1000 + SecureRandom().nextInt(9000)),
    private val deviceStorage: File? = null,
) : Closeable {

    private val workDir: File = Files.createTempDirectory("zedi-adbd-standin").toFile()

    /** The device's own TLS identity: a 2048-bit RSA key and a self-signed certificate. */
    private val identity = AdbKeyStore(File(workDir, "identity"))

    private val pairingServer = ServerSocket().apply { bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0)) }
    private val connectServer = ServerSocket().apply { bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0)) }
    private val executor: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "zedi-adbd-standin").apply { isDaemon = true } }
    private val closed = AtomicBoolean(false)
    private val openSockets = Collections.newSetFromMap(ConcurrentHashMap<Socket, Boolean>())
    private val paired = CopyOnWriteArrayList<RSAPublicKey>()
    private val provider = Conscrypt.newProvider()

    val pairingPort: Int get() = pairingServer.localPort
    val connectPort: Int get() = connectServer.localPort
    val shellCommands: MutableList<String> = Collections.synchronizedList(ArrayList())

    fun pairedKeys(): List<RSAPublicKey> = paired.toList()

    fun authorizeKey(key: RSAPublicKey) {
        if (!isPaired(key)) paired.add(key)
    }

    private fun isPaired(key: RSAPublicKey): Boolean = paired.any { it.modulus == key.modulus && it.publicExponent == key.publicExponent }

    /** Drops every open link, as adbd does when Wireless Debugging is switched off and on. */
    fun dropConnections() = openSockets.toList().forEach { runCatching { it.close() } }

    fun start(): WirelessDebuggingStandIn {
        executor.execute { acceptLoop(pairingServer, ::servePairing) }
        executor.execute { acceptLoop(connectServer, ::serveConnect) }
        return this
    }

    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        runCatching { pairingServer.close() }
        runCatching { connectServer.close() }
        dropConnections()
        executor.shutdownNow()
        workDir.deleteRecursively()
    }

    private fun acceptLoop(server: ServerSocket, handler: (Socket) -> Unit) {
        while (!closed.get()) {
            val s = try {
                server.accept()
            } catch (e: IOException) {
                return
            }
            openSockets.add(s)
            // A connection that arrives while close() shuts the pool down is dropped.
            runCatching {
                executor.execute {
                    try {
                        handler(s)
                    } catch (_: Throwable) {
                        // A failed session just ends, as adbd drops the connection.
                    } finally {
                        runCatching { s.close() }
                        openSockets.remove(s)
                    }
                }
            }.onFailure { runCatching { s.close() } }
        }
    }

    // ---------------------------------------------------------------- TLS

    private fun serverTls(plain: Socket, trust: (X509Certificate) -> Unit): SSLSocket {
        val ctx = SSLContext.getInstance("TLSv1.3", provider)
        ctx.init(arrayOf(ServerKeyManager(identity.freshPrivateKey(), identity.x509Certificate)), arrayOf(ClientCertTrust(trust)), SecureRandom())
        val ssl = ctx.socketFactory.createSocket(plain, "127.0.0.1", plain.port, true) as SSLSocket
        ssl.useClientMode = false
        ssl.enabledProtocols = arrayOf("TLSv1.3")
        ssl.needClientAuth = true
        ssl.soTimeout = 15_000
        ssl.startHandshake()
        return ssl
    }

    private class ServerKeyManager(private val key: PrivateKey, private val cert: X509Certificate) : X509ExtendedKeyManager() {
        override fun getClientAliases(keyType: String?, issuers: Array<out Principal>?): Array<String>? = null
        override fun chooseClientAlias(keyType: Array<out String>?, issuers: Array<out Principal>?, socket: Socket?): String? = null
        override fun getServerAliases(keyType: String?, issuers: Array<out Principal>?) = arrayOf("adbd")
        override fun chooseServerAlias(keyType: String?, issuers: Array<out Principal>?, socket: Socket?) = "adbd"
        override fun chooseEngineServerAlias(keyType: String?, issuers: Array<out Principal>?, engine: SSLEngine?) = "adbd"
        override fun getCertificateChain(alias: String?) = arrayOf(cert)
        override fun getPrivateKey(alias: String?) = key
    }

    private class ClientCertTrust(private val check: (X509Certificate) -> Unit) : X509ExtendedTrustManager() {
        private fun verify(chain: Array<out X509Certificate>?) {
            val leaf = chain?.firstOrNull() ?: throw CertificateException("no client certificate")
            check(leaf)
        }
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) = verify(chain)
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?, socket: Socket?) = verify(chain)
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?, engine: SSLEngine?) = verify(chain)
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) = throw CertificateException("server only")
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?, socket: Socket?) = throw CertificateException("server only")
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?, engine: SSLEngine?) = throw CertificateException("server only")
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    // ---------------------------------------------------------------- pairing port

    private fun servePairing(plain: Socket) {
        plain.soTimeout = 15_000
        // Any client certificate is accepted here: the code, not the certificate, proves the peer.
        val tls = serverTls(plain) { }
        val exported = Conscrypt.exportKeyingMaterial(tls, "adb-label\u0000", null, 64)
        val password = pairingCode.toByteArray(Charsets.UTF_8) + exported
        val cipher = ZediPairingAuthCipher(ZediSpake2Factory.createBob(password))
        try {
            val din = DataInputStream(tls.inputStream)
            val dout = DataOutputStream(tls.outputStream)
            val (type, clientMsg) = ZediPairingClient.readPacket(din)
            if (type != ZediPairingClient.PACKET_TYPE_SPAKE2_MSG) return
            ZediPairingClient.writePacket(dout, ZediPairingClient.PACKET_TYPE_SPAKE2_MSG, cipher.getLocalSpakeMsg())
            if (!cipher.initFromPeerSpakeMsg(clientMsg)) return
            val (infoType, encPeerInfo) = ZediPairingClient.readPacket(din)
            if (infoType != ZediPairingClient.PACKET_TYPE_PEER_INFO) return
            // A wrong code gives other AES keys, so the PeerInfo does not decrypt and the
            // connection is dropped without an answer.
            val peerInfo = cipher.decrypt(encPeerInfo) ?: return
            if (peerInfo.size != AdbKeyStore.PEER_INFO_SIZE_BYTES) return
            val key = AdbKeyStore.extractPeerRsaPublicKeyFromPeerInfo(peerInfo) ?: return
            authorizeKey(key)
            // adbd answers with its own PeerInfo: type ADB_DEVICE_GUID (1) and the device GUID.
            val own = ByteArray(AdbKeyStore.PEER_INFO_SIZE_BYTES)
            own[0] = 1
            deviceGuid.toByteArray(Charsets.UTF_8).copyInto(own, 1)
            val enc = cipher.encrypt(own) ?: return
            ZediPairingClient.writePacket(dout, ZediPairingClient.PACKET_TYPE_PEER_INFO, enc)
        } finally {
            cipher.destroy()
        }
    }

    // ---------------------------------------------------------------- connect port

    private fun serveConnect(plain: Socket) {
        plain.soTimeout = 15_000
        val pin = plain.getInputStream()
        val pout = plain.getOutputStream()
        // The host speaks first with CNXN; anything else (e.g. a TLS ClientHello) ends the session.
        val cnxn = ZediAdbClient.readMessage(pin)
        if (cnxn.command != ZediAdbClient.A_CNXN) return
        val hostMaxData = cnxn.arg1.coerceIn(4096, ZediAdbClient.MAX_PAYLOAD)
        pout.write(ZediAdbClient.generateMessage(ZediAdbClient.A_STLS, ZediAdbClient.A_STLS_VERSION, 0, null))
        pout.flush()
        val stls = ZediAdbClient.readMessage(pin)
        if (stls.command != ZediAdbClient.A_STLS) return
        val tls = serverTls(plain) { cert ->
            val key = cert.publicKey as? RSAPublicKey ?: throw CertificateException("not an RSA key")
            if (!isPaired(key)) throw CertificateException("key not paired")
        }
        tls.soTimeout = 0
        AdbSession(tls.inputStream, tls.outputStream, hostMaxData).run()
    }

    private inner class AdbSession(
        private val input: InputStream,
        private val output: OutputStream,
        private val maxData: Int,
    ) {
        private val writeLock = Any()
        private val nextId = AtomicInteger(1)
        private val streams = ConcurrentHashMap<Int, ShellStream>()

        private fun send(command: Int, arg0: Int, arg1: Int, payload: ByteArray?) {
            synchronized(writeLock) {
                output.write(ZediAdbClient.generateMessage(command, arg0, arg1, payload))
                output.flush()
            }
        }

        fun run() {
            val banner = "device::ro.product.name=zedi_standin;ro.product.model=StandIn;ro.product.device=standin;features=shell_v2,cmd\u0000"
            send(ZediAdbClient.A_CNXN, ZediAdbClient.A_VERSION_SKIP_CHECKSUM, ZediAdbClient.MAX_PAYLOAD, banner.toByteArray(Charsets.UTF_8))
            try {
                while (!closed.get()) {
                    val f = ZediAdbClient.readMessage(input)
                    when (f.command) {
                        ZediAdbClient.A_OPEN -> open(f.arg0, String(f.payload, Charsets.UTF_8).trimEnd('\u0000'))
                        // OKAY(host id, our id) acknowledges one WRTE of ours.
                        ZediAdbClient.A_OKAY -> streams[f.arg1]?.acks?.release()
                        // Data written by the host (stdin) is acknowledged and dropped.
                        ZediAdbClient.A_WRTE -> send(ZediAdbClient.A_OKAY, f.arg1, f.arg0, null)
                        ZediAdbClient.A_CLSE -> streams.remove(f.arg1)?.stop()
                        else -> Unit
                    }
                }
            } finally {
                streams.values.forEach { it.stop() }
                streams.clear()
            }
        }

        private fun open(hostId: Int, service: String) {
            if (!service.startsWith("shell:")) {
                send(ZediAdbClient.A_CLSE, 0, hostId, null)
                return
            }
            val ourId = nextId.getAndIncrement()
            val command = service.removePrefix("shell:")
            shellCommands.add(command)
            val argv = if (deviceStorage == null) {
                listOf("/bin/sh", "-c", command)
            } else {
                File(SHARED_STORAGE).mkdirs()
                listOf(
                    "unshare", "-m", "/bin/sh", "-c",
                    "mount --bind \"$0\" $SHARED_STORAGE && exec /bin/sh -c \"$1\"",
                    deviceStorage.absolutePath, command,
                )
            }
            val process = ProcessBuilder(argv)
                .directory(File("/"))
                .redirectErrorStream(true)
                .redirectInput(ProcessBuilder.Redirect.from(File("/dev/null")))
                .start()
            val stream = ShellStream(ourId, hostId, process)
            streams[ourId] = stream
            send(ZediAdbClient.A_OKAY, ourId, hostId, null)
            executor.execute { stream.pump() }
        }

        private inner class ShellStream(val ourId: Int, val hostId: Int, val process: Process) {
            val acks = Semaphore(0)
            private val stopped = AtomicBoolean(false)

            fun pump() {
                try {
                    val buf = ByteArray(minOf(maxData, 64 * 1024))
                    val out = process.inputStream
                    while (!stopped.get()) {
                        val n = out.read(buf)
                        if (n < 0) break
                        if (n == 0) continue
                        send(ZediAdbClient.A_WRTE, ourId, hostId, buf.copyOf(n))
                        // One WRTE in flight at a time, as adbd waits for the host's OKAY.
                        if (!acks.tryAcquire(60, TimeUnit.SECONDS)) return
                    }
                    process.waitFor()
                    if (streams.remove(ourId) != null) {
                        send(ZediAdbClient.A_CLSE, ourId, hostId, null)
                    }
                } catch (_: Throwable) {
                } finally {
                    process.destroy()
                }
            }

            fun stop() {
                stopped.set(true)
                process.destroyForcibly()
                acks.release()
            }
        }
    }

    private companion object {
        const val SHARED_STORAGE = "/storage/emulated/0"
    }
}
