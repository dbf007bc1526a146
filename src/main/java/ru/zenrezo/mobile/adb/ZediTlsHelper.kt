package ru.zenrezo.mobile.adb

import java.io.IOException
import java.net.Socket
import java.security.Principal
import java.security.PrivateKey
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509ExtendedKeyManager
import javax.net.ssl.X509ExtendedTrustManager
import org.conscrypt.Conscrypt

/**
 * TLS 1.3 поверх уже подключённого сокета (Conscrypt) для спаривания и STLS-подключения ADB.
 */
object ZediTlsHelper {

    /** Метка экспортёра TLS для пароля SPAKE2: завершающий NUL входит в метку. */
    private const val EXPORT_LABEL = "adb-label\u0000"
    private const val EXPORT_LENGTH = 64

    private val provider: Provider by lazy { Conscrypt.newProvider() }

    /**
     * Поднимает TLS 1.3 клиентом над [socket] с ключом и сертификатом клиента (adbd проверяет
     * клиентский сертификат). Самоподписанный сертификат adbd принимается.
     */
    @Throws(IOException::class)
    fun upgradeToClientTls13(
        socket: Socket,
        host: String,
        port: Int,
        privateKey: PrivateKey,
        certificate: X509Certificate,
        timeoutMs: Int,
    ): SSLSocket {
        val ctx = SSLContext.getInstance("TLSv1.3", provider)
        ctx.init(arrayOf(SingleKeyManager(privateKey, certificate)), arrayOf(AcceptAnyTrustManager), SecureRandom())
        // autoClose = true: closing the TLS socket also closes the plain one under it.
        val ssl = ctx.socketFactory.createSocket(socket, host, port, true) as SSLSocket
        ssl.useClientMode = true
        ssl.enabledProtocols = arrayOf("TLSv1.3")
        ssl.soTimeout = timeoutMs
        ssl.startHandshake()
        return ssl
    }

    /** Значение экспортёра TLS (RFC 8446 §7.5) для пароля SPAKE2. */
    @Throws(IOException::class)
    fun exportKeyingMaterial(sslSocket: SSLSocket): ByteArray =
        Conscrypt.exportKeyingMaterial(sslSocket, EXPORT_LABEL, null, EXPORT_LENGTH)

    /** Always offers the one client key, whatever issuers the server names. */
    private class SingleKeyManager(
        private val key: PrivateKey,
        private val cert: X509Certificate,
    ) : X509ExtendedKeyManager() {
        override fun getClientAliases(keyType: String?, issuers: Array<out Principal>?) = arrayOf(ALIAS)
        override fun chooseClientAlias(keyType: Array<out String>?, issuers: Array<out Principal>?, socket: Socket?) = ALIAS
        override fun chooseEngineClientAlias(keyType: Array<out String>?, issuers: Array<out Principal>?, engine: SSLEngine?) = ALIAS
        override fun getServerAliases(keyType: String?, issuers: Array<out Principal>?): Array<String>? = null
        override fun chooseServerAlias(keyType: String?, issuers: Array<out Principal>?, socket: Socket?): String? = null
        override fun getCertificateChain(alias: String?) = arrayOf(cert)
        override fun getPrivateKey(alias: String?) = key
    }

    /** adbd presents a self-signed certificate; trust comes from the pairing, not from a CA. */
    private object AcceptAnyTrustManager : X509ExtendedTrustManager() {
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) = Unit
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?, socket: Socket?) = Unit
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?, engine: SSLEngine?) = Unit
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) = Unit
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?, socket: Socket?) = Unit
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?, engine: SSLEngine?) = Unit
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    private const val ALIAS = "zedi_adb"
}
