/*
 * Runs an ADB client over one TCP connection. connect() sends the CNXN banner and reacts to each
 * frame the device returns: it swaps in a TLS socket on STLS, answers AUTH tokens, and finishes on
 * the device's CNXN reply, which starts a daemon reader thread. After that, execShell() opens a
 * shell service under a fresh local id and waits on that id's event queue, which the reader fills
 * from OKAY, WRTE and CLSE frames. The socket and stream fields are shared by connect(), the
 * reader and callers, so every write takes one lock and the closed and established flags decide
 * whether the link is live. Companion helpers build and parse the 24-byte little-endian frames.
 */
package ru.zenrezo.mobile.adb

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.StreamCorruptedException
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import javax.net.ssl.SSLException

import ru.zenrezo.mobile.storage.AdbKeyStore

/**
 * Минимальный клиент протокола ADB по TCP:
 * CNXN → STLS → TLS 1.3 → AUTH → shell-потоки.
 */
class ZediAdbClient(
    val host: String,
    val port: Int,
    private val keyStore: AdbKeyStore,
    private val deviceName: String = "ZEDI_Mobile_RU",
) : Closeable {
    /**
     * One parsed frame holds the six header words in wire order plus the payload. dataLength
     * equals payload.size because readMessage reads exactly that many bytes, and the payload is an
     * empty array, not null, when the length is zero.
     */
    data class AdbFrame(
        val command: Int,
        val arg0: Int,
        val arg1: Int,
        val dataLength: Int,
        val dataCheck: Int,
        val magic: Int,
        val payload: ByteArray,
    )

    /**
     * Protocol version from the device's CNXN reply. Until a handshake completes it keeps the
     * value this client offers. It is volatile because the handshake runs on the caller's thread
     * while other threads may read it.
     */
    @Volatile
    var negotiatedProtocolVersion: Int = A_VERSION_SKIP_CHECKSUM
        private set

    /**
     * Largest payload the device accepts, taken from its CNXN reply and raised to at least 4096;
     * e.g. a reply advertising 1024 stores 4096.
     */
    @Volatile
    var negotiatedMaxData: Int = MAX_PAYLOAD
        private set

    /**
     * Plain TCP socket from connect(), kept separately so close() can shut it even after
     * activeSocket points at the TLS wrapper.
     */
    private var rawSocket: Socket? = null
    /**
     * Socket that currently carries frames: the raw socket at first, then the TLS socket after
     * STLS; inputStream and outputStream are taken from it each time it changes.
     */
    private var activeSocket: Socket? = null
    private var inputStream: InputStream? = null
    private var outputStream: OutputStream? = null
    private var readerThread: Thread? = null

    /**
     * Serialises whole frames written by the reader thread (acknowledgements and closes) and by
     * execShell callers, so two frames never interleave on the wire.
     */
    private val writeLock = Any()
    /**
     * closed marks a torn-down link and lets close() run only once; established turns true only
     * after the device's CNXN reply.
     */
    private val closed = AtomicBoolean(false)
    private val established = AtomicBoolean(false)
    /**
     * Local stream ids start at 1, because a remoteId of 0 in ShellStreamSlot means the device has
     * not answered yet.
     */
    private val nextLocalId = AtomicInteger(1)
    /**
     * Open shell streams keyed by local id; the reader finds each incoming frame's target through
     * its arg1.
     */
    private val streams = ConcurrentHashMap<Int, ShellStreamSlot>()

    /**
     * The link counts as live only when the handshake finished, close() has not run, and the
     * current socket is still connected and open.
     */
    fun isConnected(): Boolean {
        val socket = activeSocket
        return established.get() &&
            !closed.get() &&
            socket != null &&
            socket.isConnected &&
            !socket.isClosed
    }

    /**
     * Runs the whole handshake on the caller's thread. It returns true once the device answers
     * CNXN, or at once if already connected. Errors raised inside the loop, including the
     * pairing-required ones, pass through the catch at the end, which closes the client first.
     */
    fun connect(
        connectTimeoutMs: Int = 2_500,
        handshakeTimeoutMs: Int = 8_000,
        throwOnUnauthorised: Boolean = true,
    ): Boolean {
        if (isConnected()) {
            return true
        }
        // A new attempt starts open, also after the reader or close() ended an earlier link.
        closed.set(false)
        val socket = Socket()
        rawSocket = socket
        try {
            socket.tcpNoDelay = true
            socket.keepAlive = true
            socket.connect(InetSocketAddress(host, port), connectTimeoutMs)
            // The handshake timeout works as a read timeout only until CNXN arrives; it is cleared
            // there.
            socket.soTimeout = handshakeTimeoutMs
            activeSocket = socket
            inputStream = socket.getInputStream()
            outputStream = socket.getOutputStream()

            // sentSignature records that one token was already signed, so a second AUTH token
            // means the signature was not accepted.
            var sentSignature = false
            var tlsUpgraded = false
            // The client speaks first, and each later step depends on what the device sends back.
            sendPacket(generateConnectPacket())

            while (true) {
                val packet = readMessage(inputStream ?: throw EOFException("ADB input closed"))
                when (packet.command) {
                    A_STLS -> {
                        // A second STLS after the upgrade is refused instead of wrapping the TLS
                        // socket again.
                        if (tlsUpgraded) {
                            throw IOException("Duplicate STLS packet from adbd")
                        }
                        // STLS is echoed before the upgrade so both sides begin the TLS handshake
                        // on the same socket.
                        sendPacket(generateMessage(A_STLS, A_STLS_VERSION, 0, null))
                        val upgraded = try {
                            ZediTlsHelper.upgradeToClientTls13(
                                socket,
                                host,
                                port,
                                keyStore.freshPrivateKey(),
                                keyStore.x509Certificate,
                                handshakeTimeoutMs,
                            )
                        } catch (e: SSLException) {
                            // A TLS failure here is reported as needing pairing, and the SSL error
                            // is kept as the cause.
                            throw ZediAdbPairingRequiredException(
                                "Беспроводная отладка отклонила TLS-сертификат ZEDI (${e.message}). " +
                                    "Выполните сопряжение по 6-значному коду.",
                                e,
                            )
                        }
                        // From here on, every frame travels through the TLS socket, while
                        // rawSocket still holds the underlying TCP socket.
                        activeSocket = upgraded
                        inputStream = upgraded.getInputStream()
                        outputStream = upgraded.getOutputStream()
                        tlsUpgraded = true
                    }

                    // An AUTH frame that arrives after the TLS upgrade, or that carries an arg0
                    // other than ADB_AUTH_TOKEN, is skipped and the loop reads the next frame.
                    A_AUTH -> {
                        // Без TLS: сначала подпись токена, затем (если разрешено) открытый ключ.
                        if (!tlsUpgraded && packet.arg0 == ADB_AUTH_TOKEN) {
                            if (!sentSignature) {
                                sendPacket(
                                    generateMessage(
                                        A_AUTH,
                                        ADB_AUTH_SIGNATURE,
                                        0,
                                        AdbKeyStore.adbAuthSignToken(keyStore.freshPrivateKey(), packet.payload),
                                    ),
                                )
                                sentSignature = true
                            } else if (throwOnUnauthorised) {
                                // A second token means the signed key is not authorised, and with
                                // throwOnUnauthorised the caller learns that pairing is needed.
                                throw ZediAdbPairingRequiredException(
                                    "Устройство ещё не авторизовало ключ ZEDI",
                                )
                            } else {
                                // Otherwise the public key is offered, tagged with deviceName, and
                                // the loop keeps waiting for the device's next frame.
                                sendPacket(
                                    generateMessage(
                                        A_AUTH,
                                        ADB_AUTH_RSAPUBLICKEY,
                                        0,
                                        AdbKeyStore.encodeAndroidPubkeyWithName(
                                            keyStore.rsaPublicKey,
                                            deviceName,
                                        ),
                                    ),
                                )
                            }
                        }
                    }

                    A_CNXN -> {
                        // The device's CNXN reply ends the handshake; its arg0 and arg1 replace
                        // the version and payload size this client offered.
                        negotiatedProtocolVersion = packet.arg0
                        negotiatedMaxData = packet.arg1.coerceAtLeast(4096)
                        // The read timeout is cleared so the reader thread can block between
                        // frames for as long as needed.
                        activeSocket?.soTimeout = 0
                        established.set(true)
                        // The reader starts only after the stream fields are final, because it
                        // captures inputStream once.
                        startReaderThread()
                        return true
                    }

                    else -> throw IOException(
                        "Unexpected ADB handshake command: 0x${Integer.toHexString(packet.command)}",
                    )
                }
            }
        } catch (error: Throwable) {
            // Both sockets are released and waiting slots failed before rethrowing. IOExceptions
            // pass unchanged, and any other error is wrapped with the original as its cause.
            close()
            if (error is IOException) {
                throw error
            }
            throw IOException(error.message ?: "ADB connect error", error)
        }
    }

    /**
     * Runs one command on a new shell stream and returns everything it wrote, decoded as UTF-8,
     * once the device closes the stream. It needs a completed connect(). The reader thread fills
     * the slot's queue, so this call only waits on events and never reads the socket.
     */
    @Throws(IOException::class, InterruptedException::class, TimeoutException::class)
    fun execShell(command: String, timeoutMs: Long = 25_000L): String {
        if (!isConnected()) {
            throw IOException("Not connected to Wireless Debugging")
        }
        val localId = nextLocalId.getAndIncrement()
        // The slot is registered before OPEN is sent, so an early OKAY or WRTE from the reader
        // already finds it.
        val slot = ShellStreamSlot(localId)
        streams[localId] = slot

        try {
            // The service name is NUL-terminated; e.g. "shell:ls" becomes eight bytes plus a 0
            // byte.
            val service = "shell:$command\u0000".toByteArray(Charsets.UTF_8)
            sendPacket(generateMessage(A_OPEN, localId, 0, service))

            // The wait lasts at least two seconds: a timeoutMs of 500 gives a 2 000 ms deadline,
            // while 25 000 stays 25 000.
            val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs.coerceAtLeast(2_000L))
            val output = ByteArrayOutputStream()
            while (true) {
                val remaining = deadline - System.nanoTime()
                if (remaining <= 0) {
                    throw TimeoutException("ADB shell command timed out after ${timeoutMs}ms")
                }
                // poll waits only for the time left, so the deadline covers the whole command
                // rather than each event.
                when (val event = slot.events.poll(remaining, TimeUnit.NANOSECONDS)) {
                    null -> throw TimeoutException("ADB shell command timed out after ${timeoutMs}ms")
                    is StreamEvent.Opened -> slot.remoteId = event.remoteId
                    is StreamEvent.Data -> if (event.bytes.isNotEmpty()) output.write(event.bytes)
                    StreamEvent.Closed ->
                        return output.toString(Charsets.UTF_8.name())
                    // Rejected means the device closed the stream before any OKAY, so the service
                    // was refused.
                    StreamEvent.Rejected -> throw IOException("ADB shell stream rejected by adbd")
                    is StreamEvent.TransportError -> {
                        val cause = event.cause
                        // An EOF after some output, such as close() or a dropped link produce,
                        // returns what arrived. With no output, or with any other cause, the call
                        // fails.
                        if (output.size() > 0 && cause is EOFException) {
                            return output.toString(Charsets.UTF_8.name())
                        }
                        throw IOException("ADB stream interrupted: ${cause.message}", cause)
                    }
                }
            }
        } finally {
            // The slot is always unregistered. The device is then told to drop its end unless it
            // never opened the stream, already closed it, or the link is gone. A failing CLSE is
            // ignored because the result is already decided.
            streams.remove(localId)
            val remoteId = slot.remoteId
            if (remoteId != 0 && isConnected() && !slot.remoteClosed) {
                try {
                    sendPacket(generateMessage(A_CLSE, localId, remoteId, null))
                } catch (_: Throwable) {
                }
            }
        }
    }

    /**
     * Starts the daemon thread that performs every read after the handshake and routes each frame
     * to a slot by its arg1 local id.
     */
    private fun startReaderThread() {
        val thread = Thread(
            {
                try {
                    // Captures the stream that is current at start; connect() calls this only
                    // after any TLS swap, so it reads the final stream.
                    val stream = inputStream ?: return@Thread
                    while (!closed.get() && !Thread.currentThread().isInterrupted) {
                        val packet = readMessage(stream)
                        when (packet.command) {
                            A_OKAY -> {
                                // OKAY carries the device's id in arg0 and ours in arg1. Only the
                                // first OKAY of a stream posts Opened, and later ones change
                                // nothing.
                                val remoteId = packet.arg0
                                val localId = packet.arg1
                                val slot = streams[localId]
                                    ?: continue
                                if (slot.remoteId == 0) {
                                    slot.remoteId = remoteId
                                    slot.events.offer(StreamEvent.Opened(remoteId))
                                }
                            }
                            A_WRTE -> {
                                val remoteId = packet.arg0
                                val localId = packet.arg1
                                val slot = streams[localId]
                                if (slot != null) {
                                    // A WRTE can be seen before any OKAY, so the remote id is
                                    // taken from it as well, letting execShell's CLSE still
                                    // address the stream.
                                    if (slot.remoteId == 0) {
                                        slot.remoteId = remoteId
                                    }
                                    slot.events.offer(StreamEvent.Data(packet.payload))
                                    // Each WRTE is acknowledged with OKAY so the device can send
                                    // the next chunk.
                                    sendPacket(generateMessage(A_OKAY, localId, remoteId, null))
                                } else {
                                    // Data for a stream that is not registered, e.g. one that
                                    // already timed out, is answered with CLSE.
                                    sendPacket(generateMessage(A_CLSE, localId, remoteId, null))
                                }
                            }
                            A_CLSE -> {
                                val localId = packet.arg1
                                // The slot is removed here, so execShell's finally finds
                                // remoteClosed set and sends no second CLSE.
                                val slot = streams.remove(localId)
                                if (slot != null) {
                                    slot.remoteClosed = true
                                    // A close before any OKAY is a refusal. A close after OKAY is
                                    // a normal end, answered with our own CLSE.
                                    if (slot.remoteId == 0) {
                                        slot.events.offer(StreamEvent.Rejected)
                                    } else {
                                        try {
                                            sendPacket(generateMessage(A_CLSE, localId, slot.remoteId, null))
                                        } catch (_: Throwable) {
                                        }
                                        slot.events.offer(StreamEvent.Closed)
                                    }
                                }
                            }
                            else -> Unit
                        }
                    }
                } catch (error: Throwable) {
                    // Any read or write failure, including a corrupt frame, is posted to every
                    // waiting stream before close() runs.
                    streams.values.forEach { slot ->
                        slot.events.offer(StreamEvent.TransportError(error))
                    }
                } finally {
                    // Once the reader exits, its sockets are closed, isConnected() reports false and
                    // connect() makes a new attempt.
                    established.set(false)
                    close()
                }
            },
            "zedi-adb-reader-$port",
        )
        // The thread is a daemon so a blocked reader does not keep the process alive.
        thread.isDaemon = true
        readerThread = thread
        thread.start()
    }

    /**
     * Throws IOException once outputStream is null. A write failure reaches the caller, and when
     * the reader is the caller outside its CLSE branch, it ends the thread.
     */
    @Throws(IOException::class)
    private fun sendPacket(packet: ByteArray) {
        synchronized(writeLock) {
            val stream = outputStream ?: throw IOException("ADB output stream closed")
            stream.write(packet)
            stream.flush()
        }
    }

    /**
     * compareAndSet means only the first call tears down. Closing activeSocket and then rawSocket
     * also unblocks the reader's pending read. Waiting execShell calls get an EOF TransportError,
     * so those that already have output return it.
     */
    override fun close() {
        if (!closed.compareAndSet(false, true)) {
            return
        }
        established.set(false)
        try {
            activeSocket?.close()
        } catch (_: Throwable) {
        }
        try {
            rawSocket?.close()
        } catch (_: Throwable) {
        }
        readerThread?.interrupt()
        val error = EOFException("ADB client closed")
        streams.values.forEach { it.events.offer(StreamEvent.TransportError(error)) }
        streams.clear()
    }

    /**
     * Per-stream state shared by execShell and the reader. remoteId stays 0 until the device
     * answers, and remoteClosed records a CLSE received from the device.
     */
    private class ShellStreamSlot(val localId: Int) {
        @Volatile
        var remoteId: Int = 0

        @Volatile
        var remoteClosed: Boolean = false

        val events = LinkedBlockingQueue<StreamEvent>()
    }

    /**
     * Events the reader posts to a slot's queue; execShell acts on each kind.
     */
    private sealed class StreamEvent {
        data class Opened(val remoteId: Int) : StreamEvent()

        data class Data(val bytes: ByteArray) : StreamEvent()

        data object Closed : StreamEvent()

        data object Rejected : StreamEvent()

        data class TransportError(val cause: Throwable) : StreamEvent()
    }

    companion object {
        /**
         * A frame header is six little-endian 32-bit words, hence 24 bytes.
         */
        const val ADB_HEADER_LENGTH = 24
        const val A_SYNC = 0x434e5953
        const val A_CNXN = 0x4e584e43
        const val A_AUTH = 0x48545541
        const val A_OPEN = 0x4e45504f
        const val A_OKAY = 0x59414b4f
        const val A_CLSE = 0x45534c43
        const val A_WRTE = 0x45545257
        const val A_STLS = 0x534c5453
        const val A_STLS_VERSION = 0x01000000
        const val A_VERSION_SKIP_CHECKSUM = 0x01000001
        const val A_VERSION_MIN = 0x01000000
        const val ADB_AUTH_TOKEN = 1
        const val ADB_AUTH_SIGNATURE = 2
        const val ADB_AUTH_RSAPUBLICKEY = 3
        /**
         * Payload size offered in CNXN: 1 048 576 bytes.
         */
        const val MAX_PAYLOAD = 1024 * 1024

        /**
         * NUL-terminated banner sent as the CNXN payload, listing the features this client
         * announces.
         */
        private val HOST_BANNER = "host::features=shell_v2,cmd,stat_v2\u0000".toByteArray(Charsets.UTF_8)

        /**
         * Sums the bytes in the range as unsigned values and wraps on Int overflow; e.g. bytes
         * 0x01 and 0xFF sum to 256.
         */
        fun payloadChecksum(data: ByteArray, offset: Int = 0, length: Int = data.size): Int {
            var sum = 0
            for (index in offset until offset + length) {
                sum += data[index].toInt() and 0xFF
            }
            return sum
        }

        fun generateConnectPacket(): ByteArray =
            generateMessage(
                command = A_CNXN,
                arg0 = A_VERSION_SKIP_CHECKSUM,
                arg1 = MAX_PAYLOAD,
                payload = HOST_BANNER,
            )

        /**
         * Builds the header followed by the payload. Length and checksum are 0 for a null or empty
         * payload, and the last word is the bitwise NOT of command, which readMessage checks on
         * arrival.
         */
        fun generateMessage(command: Int, arg0: Int, arg1: Int, payload: ByteArray?): ByteArray {
            val payloadLength = payload?.size ?: 0
            val buffer = ByteBuffer.allocate(ADB_HEADER_LENGTH + payloadLength)
                .order(ByteOrder.LITTLE_ENDIAN)
            buffer.putInt(command)
            buffer.putInt(arg0)
            buffer.putInt(arg1)
            buffer.putInt(payloadLength)
            buffer.putInt(payload?.let { payloadChecksum(it) } ?: 0)
            buffer.putInt(command.inv())
            if (payload != null && payloadLength > 0) {
                buffer.put(payload)
            }
            return buffer.array()
        }

        @Throws(IOException::class)
        fun readMessage(ins: InputStream): AdbFrame {
            val header = readExact(ins, ADB_HEADER_LENGTH)
            val buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
            val command = buffer.int
            val arg0 = buffer.int
            val arg1 = buffer.int
            val dataLength = buffer.int
            val dataCheck = buffer.int
            val magic = buffer.int
            // A header whose magic is not the NOT of its command means the stream is out of step,
            // so reading stops.
            if (command != magic.inv()) {
                throw StreamCorruptedException(
                    "Invalid ADB frame magic: cmd=0x${Integer.toHexString(command)} magic=0x${Integer.toHexString(magic)}",
                )
            }
            // Payloads are capped at 4 MiB so a corrupt length cannot force a huge allocation;
            // e.g. a length of 5 000 000 fails here.
            if (dataLength < 0 || dataLength > 4 * 1024 * 1024) {
                throw StreamCorruptedException("Invalid ADB payload length: $dataLength")
            }
            val payload = if (dataLength > 0) readExact(ins, dataLength) else ByteArray(0)
            return AdbFrame(command, arg0, arg1, dataLength, dataCheck, magic, payload)
        }

        /**
         * Loops because read may return fewer bytes than requested; an end of stream midway throws
         * with the progress so far, e.g. (10/24 bytes).
         */
        @Throws(IOException::class)
        private fun readExact(ins: InputStream, count: Int): ByteArray {
            val buffer = ByteArray(count)
            var offset = 0
            while (offset < count) {
                val read = ins.read(buffer, offset, count - offset)
                if (read < 0) {
                    throw EOFException("Unexpected EOF on ADB socket ($offset/$count bytes)")
                }
                offset += read
            }
            return buffer
        }
    }
}
