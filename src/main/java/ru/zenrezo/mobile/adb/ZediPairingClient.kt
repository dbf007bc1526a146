/*
 * Runs the client side of ADB pairing over one socket: a TCP connection, an upgrade to TLS 1.3
 * with the key store's key and certificate, then length-prefixed packets inside TLS. The pairing
 * code bytes followed by TLS exported keying material form the SPAKE2 password, which ties the key
 * to both the code and this TLS session. SPAKE2 messages are exchanged first, then each side's
 * PeerInfo is sent AES-GCM encrypted under the derived key. Protocol mismatches give a failed
 * PairingOutcome, while most socket and TLS errors propagate; every path wipes the code bytes,
 * destroys the cipher and closes the socket.
 */
package ru.zenrezo.mobile.adb

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateEncodingException
import java.security.interfaces.RSAPublicKey
import java.security.spec.InvalidKeySpecException
import java.util.Arrays
import javax.net.ssl.SSLException
import javax.net.ssl.SSLProtocolException
import javax.net.ssl.SSLSocket
import ru.zenrezo.mobile.storage.AdbKeyStore

/**
 * Клиент протокола спаривания ADB: TLS 1.3, SPAKE2, AES-GCM, обмен PeerInfo.
 */
object ZediPairingClient {

    /**
     * Header is version (1 byte), type (1 byte) and payload size (4 bytes, big-endian).
     */
    const val HEADER_SIZE_BYTES = 6

    const val PACKET_TYPE_SPAKE2_MSG = 0.toByte()
    const val PACKET_TYPE_PEER_INFO = 1.toByte()

    const val HEADER_VERSION = 1.toByte()
    const val MAX_PAIRING_PAYLOAD = 16384

    data class PairingOutcome(
        val success: Boolean,
        /** Открытый RSA-ключ пира из полученного PeerInfo. */
        val serverPeerKey: RSAPublicKey? = null,
    )

    @Throws(
        IOException::class,
        CloneNotSupportedException::class,
        KeyManagementException::class,
        NoSuchAlgorithmException::class,
        CertificateEncodingException::class,
        InvalidKeySpecException::class
    )
    fun pair(
        host: String,
        port: Int,
        sixDigitCode: String,
        keyStore: AdbKeyStore,
        deviceName: String,
        connectTimeoutMs: Int = 3000,
        ioTimeoutMs: Int = 10000,
    ): PairingOutcome {
        val passwordBytes = sixDigitCode.toByteArray(Charsets.UTF_8)
        val socket = Socket()
        var cipher: ZediPairingAuthCipher? = null
        try {
            socket.tcpNoDelay = true
            socket.connect(InetSocketAddress(host, port), connectTimeoutMs)
            socket.soTimeout = ioTimeoutMs
            val tlsSocket: SSLSocket = try {
                ZediTlsHelper.upgradeToClientTls13(
                    socket,
                    host,
                    port,
                    keyStore.freshPrivateKey(),
                    keyStore.x509Certificate,
                    ioTimeoutMs
                )
            } catch (e: SSLException) {
                // Такие ошибки рукопожатия означают, что указан основной порт отладки, а не порт окна кода
                val msg = e.message.orEmpty()
                // The wrong-port case is recognised from the exception type or from text in the
                // handshake error message.
                if (
                    e is SSLProtocolException ||
                    msg.contains("WRONG_VERSION_NUMBER", ignoreCase = true) ||
                    msg.contains("UNEXPECTED_MESSAGE", ignoreCase = true) ||
                    msg.contains("Unrecognized SSL message", ignoreCase = true)
                ) {
                    throw ZediWrongPortTypeException(
                        "Порт $port является основным портом Беспроводной отладки, а не портом окна кода. " +
                            "Откройте «Подключение устройства с помощью кода подключения» и укажите порт из этого всплывающего окна!",
                        e
                    )
                }
                // Any other handshake error is rethrown unchanged.
                throw e
            }
            val exported = ZediTlsHelper.exportKeyingMaterial(tlsSocket)
            // The code bytes come first and the exported bytes follow, so a six-digit code takes
            // offsets 0–5 and the exported material starts at offset 6.
            val passwordMaterial = ByteArray(passwordBytes.size + exported.size)
            System.arraycopy(passwordBytes, 0, passwordMaterial, 0, passwordBytes.size)
            System.arraycopy(
                exported,
                0,
                passwordMaterial,
                passwordBytes.size,
                exported.size
            )
            // Kept in the outer variable so the finally block can destroy the SPAKE2 session on
            // every exit.
            cipher = ZediPairingAuthCipher(
                ZediSpake2Factory.createAlice(passwordMaterial),
            )
            // Затираем материал пароля после создания SPAKE2-сессии
            Arrays.fill(passwordMaterial, 0.toByte())

            val din = DataInputStream(tlsSocket.inputStream)
            val dout = DataOutputStream(tlsSocket.outputStream)
            // The client sends its SPAKE2 message first and then waits for the server's.
            writePacket(dout, PACKET_TYPE_SPAKE2_MSG, cipher.getLocalSpakeMsg())
            val (serverPacketType, serverSpake) = readPacket(din)
            // An unexpected packet type ends pairing with a failed outcome, not an exception.
            if (serverPacketType != PACKET_TYPE_SPAKE2_MSG) {
                return PairingOutcome(false)
            }
            if (!cipher.initFromPeerSpakeMsg(serverSpake)) {
                return PairingOutcome(false)
            }
            val plainPeer = keyStore.buildPeerInfoPayload(deviceName)
            val encPeerInfo =
                cipher.encrypt(plainPeer) ?: return PairingOutcome(false)
            // Only in this step do I/O errors become a failed outcome; I/O errors from the earlier
            // steps propagate to the caller.
            val (infoType, encServerInfo) = try {
                writePacket(dout, PACKET_TYPE_PEER_INFO, encPeerInfo)
                readPacket(din)
            } catch (e: IOException) {
                return PairingOutcome(false)
            }
            if (infoType != PACKET_TYPE_PEER_INFO) {
                return PairingOutcome(false)
            }
            val plainServer =
                cipher.decrypt(encServerInfo) ?: return PairingOutcome(false)
            // A decrypted PeerInfo of any other length is rejected before the key is extracted.
            if (plainServer.size != AdbKeyStore.PEER_INFO_SIZE_BYTES) {
                return PairingOutcome(false)
            }
            // Открытый RSA-ключ пира из расшифрованного PeerInfo
            return PairingOutcome(true, AdbKeyStore.extractPeerRsaPublicKeyFromPeerInfo(plainServer))
        } finally {
            // Runs on every return and every exception; close is wrapped so a failure to close
            // cannot replace the result.
            Arrays.fill(passwordBytes, 0.toByte())
            cipher?.destroy()
            runCatching { socket.close() }
        }
    }

    /**
     * A 32-byte payload of type 0 is sent with the header 01 00 00 00 00 20, followed by the
     * payload.
     */
    @Throws(IOException::class)
    internal fun writePacket(dout: DataOutputStream, type: Byte, payload: ByteArray) {
        ByteBuffer.allocate(HEADER_SIZE_BYTES).order(ByteOrder.BIG_ENDIAN)
            .put(HEADER_VERSION).put(type).putInt(payload.size).also { h ->
                dout.write(h.array())
            }
        dout.write(payload)
        dout.flush()
    }

    @Throws(IOException::class)
    internal fun readPacket(din: DataInputStream): Pair<Byte, ByteArray> {
        val h = ByteArray(HEADER_SIZE_BYTES)
        din.readFully(h)
        val b = ByteBuffer.wrap(h).order(ByteOrder.BIG_ENDIAN)
        val ver = b.get()
        // Only versions below HEADER_VERSION are rejected; equal or higher versions are read with
        // the same layout.
        if (ver < HEADER_VERSION) {
            throw IOException("Unsupported ADB pairing header version: $ver")
        }
        val type = b.get()
        val size = b.getInt()
        // Accepted sizes are 1 through 16384; 0, negative values and 16385 throw before any
        // allocation.
        if (size <= 0 || size > MAX_PAIRING_PAYLOAD) {
            throw IOException("Invalid ADB pairing packet size: $size")
        }
        val payload = ByteArray(size)
        // readFully blocks until all bytes arrive and throws if the stream ends first.
        din.readFully(payload)
        return type to payload
    }
}
