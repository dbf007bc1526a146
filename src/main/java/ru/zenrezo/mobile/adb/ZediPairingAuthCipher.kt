/*
 * Derives a 16-byte AES key from a SPAKE2 shared secret with HKDF-SHA256 and uses it to encrypt
 * and decrypt whole messages with AES-GCM. The session's local message goes out first, and
 * initFromPeerSpakeMsg must succeed before encrypt or decrypt return anything but null. Each
 * direction keeps its own counter, which becomes the GCM nonce, and destroy wipes both the key and
 * the session.
 */
package ru.zenrezo.mobile.adb

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.NoSuchAlgorithmException
import java.util.Arrays
import org.bouncycastle.crypto.InvalidCipherTextException
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.modes.GCMBlockCipher
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.KeyParameter

/**
 * SPAKE2 + AES-128-GCM для зашифрованного обмена PeerInfo при спаривании ADB.
 */
class ZediPairingAuthCipher(private val spakeSession: ZediSpake2Session) {

    /**
     * Set only after a key has been derived; while false, encrypt and decrypt return null, which
     * is also the state again after destroy.
     */
    private var initialized = false
    private val aesKey = ByteArray(16)
    /**
     * The counters are separate, so the first sent and the first received message both use counter
     * 0; each call takes the current value and then increments, even when GCM later fails.
     */
    private var encIvCounter = 0L
    private var decIvCounter = 0L

    /** Локальное SPAKE2-сообщение для отправки пиру. */
    fun getLocalSpakeMsg(): ByteArray = spakeSession.myMsg

    /**
     * После получения [peerMsg] от TLS-сервера строит AES-128-GCM ключ из SPAKE-общего
     * секрета и HKDF.
     *
     * @return false, если сообщение пира не принято SPAKE2-сессией.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun initFromPeerSpakeMsg(peerMsg: ByteArray): Boolean {
        // When the session rejects the peer message, aesKey stays untouched and initialized stays
        // false.
        val keyMaterial = spakeSession.processPeerMsg(peerMsg) ?: return false
        val hkdf = HKDFBytesGenerator(SHA256Digest())
        // No salt and a fixed info string, so the key depends only on the SPAKE2 output;
        // generateBytes fills exactly 16 bytes.
        hkdf.init(HKDFParameters(keyMaterial, null, HKDF_INFO))
        hkdf.generateBytes(aesKey, 0, aesKey.size)
        Arrays.fill(keyMaterial, 0.toByte())
        initialized = true
        return true
    }

    fun encrypt(plain: ByteArray): ByteArray? {
        if (!initialized) return null
        // The nonce is 12 bytes: the counter little-endian in bytes 0–7, then 4 zero bytes;
        // counter 1 gives 01 00 00 00 00 00 00 00 00 00 00 00.
        val iv = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putLong(encIvCounter++).array()
        return runGcm(true, plain, iv)
    }

    fun decrypt(cipherText: ByteArray): ByteArray? {
        if (!initialized) return null
        val iv = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putLong(decIvCounter++).array()
        return runGcm(false, cipherText, iv)
    }

    fun destroy() {
        initialized = false
        Arrays.fill(aesKey, 0.toByte())
        spakeSession.destroy()
    }

    /**
     * Builds a new GCM instance on every call with a 128-bit tag, so encryption output is the
     * input plus 16 tag bytes; on decryption doFinal checks the tag and a mismatch becomes null.
     */
    private fun runGcm(forEncryption: Boolean, input: ByteArray, iv: ByteArray): ByteArray? {
        try {
            val c = GCMBlockCipher.newInstance(AESEngine.newInstance())
            c.init(forEncryption, AEADParameters(KeyParameter(aesKey), 128, iv))
            val out = ByteArray(c.getOutputSize(input.size))
            val n = c.processBytes(input, 0, input.size, out, 0)
            c.doFinal(out, n)
            return out
        } catch (_: InvalidCipherTextException) {
            return null
        }
    }

    companion object {
        private val HKDF_INFO = "adb pairing_auth aes-128-gcm key".toByteArray(Charsets.UTF_8)
    }
}
