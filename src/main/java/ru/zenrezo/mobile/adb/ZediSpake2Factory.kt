/*
 * Creates SPAKE2 sessions for either role, preferring Spake2Context and switching to
 * PureEdwards25519Spake2 when the native code or class cannot be loaded. The role selects which of
 * the two fixed names is the local one and which belongs to the peer. The session's local message
 * is computed from the password material at creation.
 */
package ru.zenrezo.mobile.adb

import io.github.muntashirakon.crypto.spake2.Spake2Context
import io.github.muntashirakon.crypto.spake2.Spake2Role
import java.security.NoSuchAlgorithmException

/**
 * Создаёт SPAKE2-сессию через [Spake2Context]; если нативная реализация недоступна —
 * через чистую реализацию на Edwards25519.
 */
object ZediSpake2Factory {

    /**
     * Each name is the 15 ASCII characters plus a trailing NUL, so 16 bytes.
     */
    val CLIENT_NAME = "adb pair client\u0000".toByteArray()
    val SERVER_NAME = "adb pair server\u0000".toByteArray()

    @Throws(CloneNotSupportedException::class, NoSuchAlgorithmException::class)
    fun createAlice(passwordMaterial: ByteArray): ZediSpake2Session = createSession(true, passwordMaterial)

    @Throws(CloneNotSupportedException::class, NoSuchAlgorithmException::class)
    fun createBob(passwordMaterial: ByteArray): ZediSpake2Session = createSession(false, passwordMaterial)

    @Throws(CloneNotSupportedException::class, NoSuchAlgorithmException::class)
    private fun createSession(isAlice: Boolean, passwordMaterial: ByteArray): ZediSpake2Session {
        try {
            val role = if (isAlice) Spake2Role.Alice else Spake2Role.Bob
            val myName = if (isAlice) CLIENT_NAME else SERVER_NAME
            val theirName = if (isAlice) SERVER_NAME else CLIENT_NAME
            val s = Spake2Context(role, myName, theirName)
            val localMsg = s.generateMessage(passwordMaterial)
            return object : ZediSpake2Session {
                override val myMsg: ByteArray = localMsg

                // Any Throwable from processMessage, errors included, becomes null, which the
                // cipher reports as a rejected peer message.
                override fun processPeerMsg(peerMsg: ByteArray): ByteArray? = try {
                    s.processMessage(peerMsg)
                } catch (e: Throwable) {
                    null
                }

                override fun destroy() {
                    try {
                        s.destroy()
                    } catch (_: Throwable) {
                    }
                }
            }
        } catch (e: UnsatisfiedLinkError) {
            val myName = if (isAlice) CLIENT_NAME else SERVER_NAME
            val theirName = if (isAlice) SERVER_NAME else CLIENT_NAME
            return PureEdwards25519Spake2(isAlice, myName, theirName, passwordMaterial)
        } catch (e: NoClassDefFoundError) {
            val myName = if (isAlice) CLIENT_NAME else SERVER_NAME
            val theirName = if (isAlice) SERVER_NAME else CLIENT_NAME
            return PureEdwards25519Spake2(isAlice, myName, theirName, passwordMaterial)
        }
    }
}
