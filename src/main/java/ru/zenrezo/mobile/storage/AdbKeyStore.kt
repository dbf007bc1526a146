package ru.zenrezo.mobile.storage

import android.content.Context
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPrivateKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.RSAKeyGenParameterSpec
import java.security.spec.RSAPublicKeySpec
import java.util.Date
import javax.crypto.Cipher
import kotlin.math.min
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.ExtendedKeyUsage
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.KeyPurposeId
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.util.encoders.Base64

/**
 * Локальное хранилище ADB-ключей телефона.
 *
 * Раскладка:
 *   • Public key (для PEER_INFO) → Android-формат `RSA_Public_Key_struct`:
 *     modulus_size_words(u32 LE) + n0inv(u32 LE) + modulus(LE, 256 байт)
 *     + rr(LE, 256 байт) + exponent(u32 LE) = 524 байта → Base64.
 *   • Private key (подпись AUTH-токена) → PKCS#8 DER, `KeyFactory.generatePrivate`.
 *   • X.509 cert — self-signed, с тем же ключом.
 *
 * AUTH-токен подписывается через `RSA/ECB/NoPadding` (raw RSA + ADB-SHA1-PKCS1 padding).
 *
 * Файлы (2048-bit RSA):
 *   • `adb_rsa_pkcs8.der` — RSA PKCS#8 private key.
 *   • `adb_x509.der`      — self-signed X.509 cert.
 *
 * Каталог при создании из [Context]: `files/adb_keys`.
 */
class AdbKeyStore(keyStorageDir: File) {

    private val keyDir: File = keyStorageDir.apply { mkdirs() }
    private val privFile = File(keyDir, "adb_rsa_pkcs8.der")
    private val certFile = File(keyDir, "adb_x509.der")

    /** PKCS#8-байты приватного ключа. */
    private val privPkcs8Bytes: ByteArray
    private val certDerBytes: ByteArray
    val x509Certificate: X509Certificate
    val rsaPublicKey: RSAPublicKey

    init {
        val existing =
            if (privFile.isFile && certFile.isFile && privFile.length() > 64 && certFile.length() > 64) {
                tryLoadExisting()
            } else {
                null
            }
        // When loading fails for any reason, a new key pair silently replaces both files.
        val keyAndCert = existing ?: generateAndSave()
        privPkcs8Bytes = keyAndCert.first
        certDerBytes = keyAndCert.second
        x509Certificate = parseCert(certDerBytes)
        rsaPublicKey = x509Certificate.publicKey as RSAPublicKey
    }

    constructor(context: Context) : this(File(context.filesDir, "adb_keys"))

    /** Новый объект [PrivateKey] при каждом обращении. */
    val privateKey: PrivateKey get() = freshPrivateKey()

    val certificate: Certificate get() = x509Certificate

    fun freshPrivateKey(): RSAPrivateKey {
        val kf = KeyFactory.getInstance("RSA")
        // A copy is passed, so the stored PKCS#8 array never leaves this object.
        val spec = PKCS8EncodedKeySpec(privPkcs8Bytes.clone())
        return kf.generatePrivate(spec) as RSAPrivateKey
    }

    /**
     * Формирует `PEER_INFO` payload: 1 байт типа `0x00` + Android-struct pubkey Base64 +
     * суффикс (`пробел + device-name + 0x00`).
     *
     * @param deviceName читаемое имя устройства-хоста.
     *
     * Возвращает готовый `payload` для PEER_INFO. Размер равен [PEER_INFO_SIZE_BYTES].
     */
    fun buildPeerInfoPayload(deviceName: String): ByteArray {
        val b64 = encodeAndroidPubkeyWithName(rsaPublicKey, deviceName)
        val buf = ByteBuffer.allocate(PEER_INFO_SIZE_BYTES).order(ByteOrder.BIG_ENDIAN)
        buf.put(PEER_INFO_TYPE_ADB_RSA_PUB_KEY)
        // The payload is capped at 8191 bytes after the type byte. With a 2048-bit key the Base64
        // is 700 bytes, so only a device name longer than about 7489 bytes is cut, and then it
        // loses its trailing NUL.
        buf.put(b64, 0, min(b64.size, PEER_INFO_SIZE_BYTES - 1))
        // остаток уже заполнен 0x00 по умолчанию в JVM-аллоцированном ByteBuffer
        return buf.array()
    }

    private fun tryLoadExisting(): Pair<ByteArray, ByteArray>? {
        return runCatching {
            val pkcs8 = privFile.readBytes()
            val certDer = certFile.readBytes()
            val priv = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(pkcs8)) as RSAPrivateKey
            val cert = parseCert(certDer)
            val pub = cert.publicKey as RSAPublicKey
            if (pub.modulus.bitLength() != 2048) return@runCatching null
            // A key and certificate from different pairs are treated as missing, and both get
            // regenerated.
            if (priv.modulus != pub.modulus) return@runCatching null
            pkcs8 to certDer
        }.getOrNull()
    }

    private fun parseCert(der: ByteArray): X509Certificate {
        val cf = CertificateFactory.getInstance("X.509")
        return cf.generateCertificate(ByteArrayInputStream(der)) as X509Certificate
    }

    private fun generateAndSave(): Pair<ByteArray, ByteArray> {
        // Генерируем 2048-bit RSA, гарантируя bit-length=2048. `F4 = 65537`.
        val rng = SecureRandom()
        var kp = generateRsa2048(rng)
        // encodeAndroidPubkey rejects any modulus that is not exactly 2048 bits, so short moduli
        // are regenerated here.
        while (kp.public.let { (it as RSAPublicKey).modulus.bitLength() } != 2048) {
            kp = generateRsa2048(rng)
        }

        val now = System.currentTimeMillis()
        // notBefore is one day back, so the certificate is already valid on a peer whose clock
        // runs up to a day behind.
        val notBefore = Date(now - 24L * 60 * 60 * 1000)
        val notAfter = Date(now + 15L * 365 * 24 * 60 * 60 * 1000) // ~15 лет
        val subject = X500Name("CN=Acme Device, O=Acme Org, C=RU")
        // The serial is always positive and nonzero, in the range 1..2⁶⁴.
        val serial = BigInteger(64, rng).abs().add(BigInteger.ONE)

        val builder =
            JcaX509v3CertificateBuilder(
                subject, serial, notBefore, notAfter, subject, kp.public,
            )
        // If adding an extension throws, the failure is swallowed and the certificate is built
        // with whatever was added before it.
        runCatching {
            builder.addExtension(Extension.basicConstraints, false, BasicConstraints(false))
            builder.addExtension(
                Extension.keyUsage, true,
                KeyUsage(KeyUsage.digitalSignature or KeyUsage.keyEncipherment),
            )
            builder.addExtension(
                Extension.extendedKeyUsage, false,
                ExtendedKeyUsage(arrayOf(KeyPurposeId.id_kp_clientAuth, KeyPurposeId.id_kp_serverAuth)),
            )
        }

        val signer =
            JcaContentSignerBuilder("SHA256withRSA")
                .build(kp.private)
        val holder = builder.build(signer)
        val cert = JcaX509CertificateConverter().getCertificate(holder)

        val pkcs8 = kp.private.encoded
        val certDer = cert.encoded
        // The private key is written before the certificate. If the process stops between the two
        // writes, the pair no longer matches, tryLoadExisting rejects it, and a new pair is
        // generated.
        writeAtomic(privFile, pkcs8)
        writeAtomic(certFile, certDer)
        return pkcs8 to certDer
    }

    private fun generateRsa2048(rng: SecureRandom): KeyPair {
        val gen = KeyPairGenerator.getInstance("RSA")
        gen.initialize(RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4), rng)
        return gen.generateKeyPair()
    }

    private fun writeAtomic(
        dst: File,
        bytes: ByteArray,
    ) {
        dst.parentFile?.mkdirs()
        val tmp = File(dst.parentFile, dst.name + ".tmp")
        tmp.writeBytes(bytes)
        // If the rename fails, the file is overwritten in place, which is not atomic.
        if (!tmp.renameTo(dst)) {
            // fallback, если переименование не удалось
            dst.writeBytes(bytes)
            tmp.delete()
        }
    }

    // -------- AUTH / PEER_INFO helpers --------

    companion object {
        /** Размер модуля RSA-2048 в байтах. */
        const val ANDROID_PUBKEY_MODULUS_SIZE = 256

        const val ANDROID_PUBKEY_MODULUS_WORDS = 64

        // struct: u32 modulus_size_words + u32 n0inv + 256 modulus + 256 rr + u32 exponent = 524 байта.
        const val ANDROID_PUBKEY_STRUCT_SIZE = 4 + 4 + ANDROID_PUBKEY_MODULUS_SIZE + ANDROID_PUBKEY_MODULUS_SIZE + 4

        /** Размер PEER_INFO payload в байтах. */
        const val PEER_INFO_SIZE_BYTES = 8192

        /** `ADB_AUTH_RSA_PUB_KEY` type в PEER_INFO. */
        const val PEER_INFO_TYPE_ADB_RSA_PUB_KEY: Byte = 0x00

        /** PKCS#1-v1.5 ADB-padding для raw-RSA AUTH-подписи (fixed-header SHA1 + 20-байт digest заполняется в конце). */
        private val ADB_SHA1_PKCS1_PADDING: ByteArray =
            ByteArray(ANDROID_PUBKEY_MODULUS_SIZE - 20).apply {
                this[0] = 0x00
                this[1] = 0x01
                for (i in 2 until ANDROID_PUBKEY_MODULUS_SIZE - 36) this[i] = 0xFF.toByte()
                // Layout of the 236 bytes: 00 01, then FF at indices 2..219, a 00 separator at
                // 220, and the 15-byte SHA-1 DigestInfo prefix at 221..235. The 20 token bytes
                // then complete a 256-byte block.
                this[ANDROID_PUBKEY_MODULUS_SIZE - 36] = 0x00
                // DER-prefix SHA1 (15 байт):
                val sha1Prefix =
                    byteArrayOf(
                        0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E,
                        0x03, 0x02, 0x1A, 0x05, 0x00, 0x04, 0x14,
                    )
                System.arraycopy(sha1Prefix, 0, this, ANDROID_PUBKEY_MODULUS_SIZE - 36 + 1, sha1Prefix.size)
            }

        /**
         * Кодирует ключ в Android-формат `RSA_Public_Key_struct` (524 байта, LE):
         * modulus_size_words(u32) + n0inv(u32) + modulus(LE, 256) + rr(LE, 256) + exponent(u32).
         */
        fun encodeAndroidPubkey(pubKey: RSAPublicKey): ByteArray {
            val n = pubKey.modulus
            require(n.bitLength() == 2048) { "ADB requires 2048-bit RSA modulus (got ${n.bitLength()})" }
            val r32 = BigInteger.ONE.shiftLeft(32)
            // n0inv is -n⁻¹ mod 2³², the Montgomery constant for the low 32-bit word of n. For
            // example, if n mod 2³² = 3, the inverse is 2863311531 and n0inv = 4294967296 −
            // 2863311531 = 1431655765, since 3·1431655765 ≡ −1 mod 2³². An RSA modulus is odd, so
            // modInverse always exists here.
            val n0inv = r32.subtract(n.mod(r32).modInverse(r32)).toLong() and 0xFFFFFFFFL
            // rr = R² mod n with R = 2²⁰⁴⁸. It is the Montgomery conversion factor stored after
            // the modulus.
            val rr = BigInteger.ONE.shiftLeft(2048).modPow(BigInteger.valueOf(2), n)

            val buf = ByteBuffer.allocate(ANDROID_PUBKEY_STRUCT_SIZE).order(ByteOrder.LITTLE_ENDIAN)
            buf.putInt(ANDROID_PUBKEY_MODULUS_WORDS)
            buf.putInt(n0inv.toInt())
            buf.put(bigIntToLittleEndianPadded(n, ANDROID_PUBKEY_MODULUS_SIZE))
            buf.put(bigIntToLittleEndianPadded(rr, ANDROID_PUBKEY_MODULUS_SIZE))
            buf.putInt(pubKey.publicExponent.toInt())
            return buf.array()
        }

        /**
         * Парсит Android `RSA_Public_Key_struct` (524 байта, LE) обратно в [RSAPublicKey].
         * Формат идентичен `encodeAndroidPubkey`: modulus_size_words(u32) + n0inv(u32)
         * + modulus(LE, 256) + rr(LE, 256) + exponent(u32 LE).
         */
        fun decodeAndroidPubkey(struct524: ByteArray): RSAPublicKey {
            require(struct524.size >= ANDROID_PUBKEY_STRUCT_SIZE) { "ADB pubkey struct too short: ${struct524.size}" }
            val buf = ByteBuffer.wrap(struct524, 0, ANDROID_PUBKEY_STRUCT_SIZE).order(ByteOrder.LITTLE_ENDIAN)
            val words = buf.int
            require(words == ANDROID_PUBKEY_MODULUS_WORDS) { "Unexpected modulus words: $words" }
            buf.int // n0inv — пропускаем
            val modRaw = ByteArray(ANDROID_PUBKEY_MODULUS_SIZE)
            buf.get(modRaw)
            val modulus = BigInteger(1, modRaw.reversedArray())
            // Jumps to offset 520, so rr is skipped. Neither rr nor n0inv is checked against the
            // modulus.
            buf.position(4 + 4 + ANDROID_PUBKEY_MODULUS_SIZE + ANDROID_PUBKEY_MODULUS_SIZE)
            // The exponent is read as unsigned u32, so values above Int.MAX_VALUE stay positive.
            val exponent = buf.int.toLong() and 0xFFFFFFFFL
            val spec = RSAPublicKeySpec(modulus, BigInteger.valueOf(exponent))
            return KeyFactory.getInstance("RSA").generatePublic(spec) as RSAPublicKey
        }

        /**
         * Извлекает публичный RSA-ключ peer-а из его `PEER_INFO` payload.
         * Формат: 1 байт типа + (для `ADB_AUTH_RSA_PUB_KEY`) Base64 до первого `\0`/пробела.
         * Возвращает null, если парсинг невозможен.
         */
        fun extractPeerRsaPublicKeyFromPeerInfo(peerInfo8192: ByteArray): RSAPublicKey? {
            if (peerInfo8192.isEmpty() || peerInfo8192[0] != PEER_INFO_TYPE_ADB_RSA_PUB_KEY) return null
            var end = 1
            // The key ends at the first NUL or space, which is where the name suffix starts.
            while (end < peerInfo8192.size && peerInfo8192[end] != 0x00.toByte() && peerInfo8192[end] != 0x20.toByte()) {
                end++
            }
            // An empty key field gives null. Any Base64 or struct error below also gives null
            // rather than throwing.
            if (end <= 1) return null
            val b64 = String(peerInfo8192, 1, end - 1, Charsets.US_ASCII)
            return runCatching { decodeAndroidPubkey(Base64.decode(b64)) }.getOrNull()
        }

        /**
         * Android-pubkey struct в Base64 + device-name суффикс, готовый к `PEER_INFO` payload.
         */
        fun encodeAndroidPubkeyWithName(
            pubKey: RSAPublicKey,
            deviceName: String,
        ): ByteArray {
            val structB64 = Base64.encode(encodeAndroidPubkey(pubKey))
            // The name is trimmed, encoded as UTF-8, and NUL-terminated. The leading space
            // separates it from the key.
            val suffix = " ${deviceName.trim()}\u0000".toByteArray(Charsets.UTF_8)
            val out = ByteArrayOutputStream(structB64.size + suffix.size)
            out.write(structB64)
            out.write(suffix)
            return out.toByteArray()
        }

        /**
         * Подпись 20-байтного AUTH-токена ADB-сервера. Использует raw-RSA ECB + ADB SHA1-PKCS1 padding.
         * Вход: `token` — 20 байт challenge от сервера.
         * Выход: 256 байт signature.
         */
        fun adbAuthSignToken(
            privateKey: PrivateKey,
            token: ByteArray,
        ): ByteArray {
            // Any other length would leave the block short of or past 256 bytes.
            require(token.size == 20) { "ADB AUTH token must be 20 bytes (got ${token.size})" }
            val cipher = Cipher.getInstance("RSA/ECB/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, privateKey)
            // The padding and the token are fed to one cipher call, so 236 + 20 bytes form exactly
            // one 2048-bit block. The token is signed as a digest and is not hashed again.
            cipher.update(ADB_SHA1_PKCS1_PADDING)
            return cipher.doFinal(token)
        }

        private fun bigIntToLittleEndianPadded(
            value: BigInteger,
            size: Int,
        ): ByteArray {
            // BigInteger.toByteArray() возвращает big-endian и может иметь лишний 0x00 у MSB.
            val raw = value.toByteArray()
            val out = ByteArray(size)
            var outIdx = 0
            var inIdx = raw.size - 1
            while (inIdx >= 0 && outIdx < size) {
                // пропускаем MSB-0x00, который BigInteger ставит при старшем бите=1
                if (inIdx == 0 && raw[0] == 0.toByte() && raw.size > size) break
                out[outIdx++] = raw[inIdx--]
            }
            return out
        }
    }
}
