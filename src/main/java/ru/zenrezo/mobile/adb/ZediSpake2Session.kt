package ru.zenrezo.mobile.adb

import java.security.NoSuchAlgorithmException

/**
 * One session per pairing. processPeerMsg runs after myMsg is sent, then destroy.
 */
interface ZediSpake2Session {
    /** Локальное SPAKE2-сообщение. */
    val myMsg: ByteArray

    /** @return общий секрет для HKDF или null, если сообщение пира не принято. */
    @Throws(NoSuchAlgorithmException::class)
    fun processPeerMsg(peerMsg: ByteArray): ByteArray?

    fun destroy()
}
