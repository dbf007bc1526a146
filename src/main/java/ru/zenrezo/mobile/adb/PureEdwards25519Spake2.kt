/*
 * Runs one side of a SPAKE2 password exchange over Edwards25519 using BigInteger arithmetic in
 * extended coordinates. The constructor draws a random scalar, blinds its public share with a
 * password-derived multiple of M or N, and publishes the 32-byte encoding as myMsg. processPeerMsg
 * then removes the peer's blinding, multiplies by the private scalar, and hashes a length-prefixed
 * transcript into a 64-byte key. The companion holds the curve constants and the point add,
 * multiply, encode and decode routines that both steps share.
 */
package ru.zenrezo.mobile.adb

import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Arrays

/**
 * isAlice picks the blinding point and the transcript order, so the two peers must be built with
 * opposite values and the same pair of names.
 */
public class PureEdwards25519Spake2(
    private val isAlice: Boolean,
    private val myName: ByteArray,
    private val theirName: ByteArray,
    password: ByteArray,
) : ZediSpake2Session {

    /**
     * Both the password scalar and the final transcript hash read this copy, and destroy wipes it.
     */
    private val passwordClone = password.copyOf()

    override val myMsg: ByteArray

    private val privateScalar: BigInteger

    private val passwordScalar: BigInteger

    private val mySharePoint: EdPoint

    init {
        val random = SecureRandom()
        val scalarBytes = ByteArray(64).also { random.nextBytes(it) }
        // The 64 random bytes are read little-endian and reduced mod L. The rare zero result
        // becomes one so the share is not just the password term.
        var scalar = BigInteger(1, scalarBytes.reversedArray()).mod(L)
        if (scalar == BigInteger.ZERO) scalar = BigInteger.ONE
        privateScalar = scalar

        // The SHA-512 digest is read little-endian and reduced mod L. The same password gives the
        // same scalar on both sides.
        passwordScalar = BigInteger(1, MessageDigest.getInstance("SHA-512").digest(passwordClone).reversedArray()).mod(L)

        // Alice sends x·B + w·M and the other side sends x·B + w·N.
        mySharePoint = pointAdd(
            scalarMult(BASE_POINT, privateScalar),
            scalarMult(if (isAlice) POINT_M else POINT_N, passwordScalar),
        )
        myMsg = encodePoint(mySharePoint)
    }

    override fun processPeerMsg(peerMsg: ByteArray): ByteArray? {
        if (peerMsg.size != 32) return null
        val peerPoint = decodePoint(peerMsg) ?: return null

        // Multiplying by the cofactor 8 maps any small-order point to the identity. Such peer
        // points are rejected.
        if (isNeutral(scalarMult(peerPoint, BigInteger.valueOf(8))))
            return null

        // This removes the peer's blinding with the opposite point to our own, which leaves
        // x_peer·B. Multiplying that by our scalar gives the same point on both sides.
        val passwordPoint = scalarMult(if (isAlice) POINT_N else POINT_M, passwordScalar)
        val peerShare = pointAdd(peerPoint, pointNegate(passwordPoint))
        val keyPoint = scalarMult(peerShare, privateScalar)
        val rawBytes = encodePoint(keyPoint)

        // The fields are always laid out in Alice-first order, so both peers hash identical bytes.
        val mySide = if (isAlice) myName else theirName
        val otherSide = if (isAlice) theirName else myName
        val msg1 = if (isAlice) myMsg else peerMsg
        val msg2 = if (isAlice) peerMsg else myMsg

        val digest = MessageDigest.getInstance("SHA-512")
        digest.updateWithLen(mySide)
        digest.updateWithLen(otherSide)
        digest.updateWithLen(msg1)
        digest.updateWithLen(msg2)
        digest.updateWithLen(rawBytes)
        digest.updateWithLen(MessageDigest.getInstance("SHA-512").digest(passwordClone))
        return digest.digest()
    }

    /**
     * Each field is preceded by its byte count as an 8-byte little-endian long. For example, a
     * 32-byte message is prefixed with 20 00 00 00 00 00 00 00.
     */
    private fun MessageDigest.updateWithLen(bytes: ByteArray) {
        update(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(bytes.size.toLong()).array())
        update(bytes)
    }

    override fun destroy() {
        Arrays.fill(passwordClone, 0)
    }

    // ── Edwards25519 extended coordinates ───────────────────────────────────

    internal data class EdPoint(
        val x: BigInteger, val y: BigInteger,
        val z: BigInteger, val t: BigInteger,
    )

    companion object {
        private val P = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19))

        /**
         * L is the prime subgroup order, and all scalars are reduced by it.
         */
        private val L = BigInteger.ONE.shiftLeft(252)
            .add(BigInteger("27742317777372353535851937790883648493"))

        /**
         * D is the curve constant −121665/121666 mod P, and D2 is 2·D, which pointAdd uses.
         */
        private val D = BigInteger.valueOf(-121665).mod(P)
            .multiply(BigInteger.valueOf(121666).modInverse(P)).mod(P)

        private val D2 = D.shiftLeft(1).mod(P)

        /**
         * Since P ≡ 5 (mod 8), 2^((P−1)/4) is a square root of −1 mod P. recoverX uses it.
         */
        private val SQRT_M1 = BigInteger.valueOf(2)
            .modPow(P.subtract(BigInteger.ONE).shiftRight(2), P)

        // Identity point in extended coordinates
        private val NEUTRAL = EdPoint(BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO)

        /**
         * The base point has y = 4/5 and even x.
         */
        private val BASE_POINT: EdPoint by lazy {
            val y = BigInteger.valueOf(4).multiply(BigInteger.valueOf(5).modInverse(P)).mod(P)
            val x = recoverX(y, 0)!!
            EdPoint(x, y, BigInteger.ONE, x.multiply(y).mod(P))
        }

        // SPAKE2 M and N points
        private val POINT_M: EdPoint by lazy {
            decodePoint(hexToBytes("5ada7e4bf6ddd9adb6626d32131c6b5c51a1e347a3478f53cfcf441b88eed12e"))!!
        }
        private val POINT_N: EdPoint by lazy {
            decodePoint(hexToBytes("10e3df0ae37d8e7a99b5fe74b44672103dbddcbd06af680d71329a11693bc778"))!!
        }

        // ── Edwards25519 group operations (complete addition law — no branch on equality) ──

        private fun isNeutral(pt: EdPoint): Boolean {
            // Z must be nonzero for the inverse. Neutral means the affine point is (0, 1).
            val zi = pt.z.modInverse(P)
            return pt.x.multiply(zi).mod(P) == BigInteger.ZERO &&
                   pt.y.multiply(zi).mod(P) == BigInteger.ONE
        }

        /**
         * Negation flips x and t and leaves y and z unchanged.
         */
        private fun pointNegate(pt: EdPoint) = EdPoint(
            P.subtract(pt.x).mod(P), pt.y, pt.z, P.subtract(pt.t).mod(P),
        )

        // Add two Edwards25519 points. Uses the complete addition law — correct
        // for all inputs including doubling and negation.
        private fun pointAdd(p1: EdPoint, p2: EdPoint): EdPoint {
            // This is the twisted Edwards addition with a = −1 in extended coordinates. No special
            // case is needed when p1 equals p2.
            val a = p1.y.subtract(p1.x).mod(P).multiply(p2.y.subtract(p2.x).mod(P)).mod(P)
            val b = p1.y.add(p1.x).mod(P).multiply(p2.y.add(p2.x).mod(P)).mod(P)
            val c = p1.t.multiply(D2).mod(P).multiply(p2.t).mod(P)
            val d = p1.z.shiftLeft(1).mod(P).multiply(p2.z).mod(P)  // 2·Z1·Z2
            val e = b.subtract(a).mod(P)
            val f = d.subtract(c).mod(P)
            val g = d.add(c).mod(P)
            val h = b.add(a).mod(P)
            return EdPoint(e.multiply(f).mod(P), g.multiply(h).mod(P),
                           f.multiply(g).mod(P), e.multiply(h).mod(P))
        }

        /**
         * Double-and-add works from the lowest bit up. For scalar 5 (binary 101), it adds base,
         * doubles twice, then adds 4·base to give 5·base. A zero scalar returns NEUTRAL.
         */
        private fun scalarMult(base: EdPoint, scalar: BigInteger): EdPoint {
            var result = NEUTRAL
            var addend = base
            var rem = scalar
            while (rem > BigInteger.ZERO) {
                if (rem.testBit(0)) result = pointAdd(result, addend)
                addend = pointAdd(addend, addend)
                rem = rem.shiftRight(1)
            }
            return result
        }

        /**
         * Encoding is affine y as 32 little-endian bytes, with the low bit of x stored in the top
         * bit of the last byte.
         */
        private fun encodePoint(pt: EdPoint): ByteArray {
            val zi = pt.z.modInverse(P)
            val x = pt.x.multiply(zi).mod(P)
            val y = pt.y.multiply(zi).mod(P)
            val result = ByteArray(32)
            val yBytes = y.toByteArray()
            // BigInteger.toByteArray() may add a leading zero byte; strip it to 32 bytes
            var pos = 0
            for (i in yBytes.indices.reversed()) {
                if (pos >= 32) break
                if (i == 0 && yBytes[i] == 0.toByte() && yBytes.size > 32) continue
                result[pos++] = yBytes[i]
            }
            if (x.testBit(0)) result[31] = (result[31].toInt() or 0x80).toByte()
            return result
        }

        // Decodes an Ed25519 point from its 32-byte little-endian encoding.
        internal fun decodePoint(bytes: ByteArray): EdPoint? {
            if (bytes.size != 32) return null
            // The top bit of the last byte is the x parity, and it is masked off before y is read.
            val sign = (bytes[31].toInt() ushr 7) and 1
            val yBytes = bytes.copyOf()
            yBytes[31] = (yBytes[31].toInt() and 0x7f).toByte()
            val y = BigInteger(1, yBytes.reversedArray())
            // Non-canonical y values at or above P are rejected.
            if (y >= P) return null
            val x = recoverX(y, sign) ?: return null
            return EdPoint(x, y, BigInteger.ONE, x.multiply(y).mod(P))
        }

        // Recovers x from y given the desired parity. Returns null if the point is not on the curve.
        // Uses P ≡ 5 (mod 8) fast square root: x = u·v³·(u·v⁷)^((P-5)/8)
        internal fun recoverX(y: BigInteger, sign: Int): BigInteger? {
            // This solves x² = u/v, where u = y² − 1 and v = d·y² + 1.
            val y2 = y.multiply(y).mod(P)
            val u = y2.subtract(BigInteger.ONE).mod(P)
            val v = D.multiply(y2).add(BigInteger.ONE).mod(P)
            val v3 = v.modPow(BigInteger.valueOf(3), P)
            val v7 = v.modPow(BigInteger.valueOf(7), P)
            val exp = P.subtract(BigInteger.valueOf(5)).shiftRight(3)
            var x = u.multiply(v3).mod(P)
                .multiply(u.multiply(v7).mod(P).modPow(exp, P)).mod(P)
            val vx2 = v.multiply(x).mod(P).multiply(x).mod(P)
            when {
                vx2 == u -> {}
                // When v·x² equals −u, the candidate is off by a factor of √−1. Neither match
                // means y has no point on the curve.
                vx2 == P.subtract(u).mod(P) -> x = x.multiply(SQRT_M1).mod(P)
                else -> return null
            }
            // Zero has no odd counterpart, so parity 1 is impossible for it.
            if (x == BigInteger.ZERO && sign == 1) return null
            val bit = if (x.testBit(0)) 1 else 0
            // When the parity differs from sign, P − x is returned, which is the other root.
            return if (bit != sign) P.subtract(x) else x
        }

        internal fun hexToBytes(hex: String): ByteArray {
            val res = ByteArray(hex.length / 2)
            // Each pair of hex digits becomes one byte. A trailing odd character is ignored, and a
            // non-hex character makes toInt throw NumberFormatException.
            for (i in res.indices) res[i] = hex.substring(i * 2, i * 2 + 2).toInt(16).toByte()
            return res
        }
    }
}
