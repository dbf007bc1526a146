/*
 * Wraps a wireless debugging client so the app can pair with a six-digit code, find the connect
 * port through mDNS, keep one connection open, run shell commands and move files in and out.
 * Pairing and connecting each build ordered, de-duplicated lists of candidate hosts and ports and
 * try them in turn. The candidates come from explicit arguments, mDNS discovery fields and saved
 * preferences. Shell commands go through one shared client under a lock, with a timeout that drops
 * the socket so the next attempt reconnects. File transfers stage a temporary copy in the app's
 * external cache, where both the shell and the app can reach it.
 */
package ru.zenrezo.mobile.storage

import android.content.Context
import android.content.Intent
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import ru.zenrezo.mobile.adb.ZediAdbClient
import ru.zenrezo.mobile.adb.ZediAdbPairingRequiredException
import ru.zenrezo.mobile.adb.ZediMdnsTracker
import ru.zenrezo.mobile.adb.ZediPairingClient
import ru.zenrezo.mobile.adb.ZediWrongPortTypeException
import ru.zenrezo.mobile.util.ZediLogger
import ru.zenrezo.mobile.util.ZediPrefs

/**
 * Фасад над [ZediAdbClient]: обнаружение через mDNS, повторное использование соединения,
 * shell-команды, push/pull файлов через внешний кэш приложения.
 *
 * Поддерживается один активный клиент. Если shell не отвечает дольше таймаута,
 * соединение сбрасывается.
 */
class ZediAdbManager(
    private val appContext: Context?,
    internal val keyStore: AdbKeyStore,
) {
    companion object {
        const val DEVICE_NAME = "ZEDI_Mobile_RU"

        /**
         * Written inside the synchronized block and read outside it, so it is volatile; a thread
         * that sees a non-null value skips the lock.
         */
        @Volatile
        private var instance: ZediAdbManager? = null

        /**
         * Double-checked creation; the application context is used for the manager and its key
         * store, so the caller's context is not held.
         */
        fun getInstance(context: Context): ZediAdbManager = instance ?: synchronized(this) {
            instance ?: ZediAdbManager(
                context.applicationContext,
                AdbKeyStore(context.applicationContext),
            ).also { instance = it }
        }

        /** Test-only factory: no Android Context, keys under [keyDir]. */
        internal fun createForTest(keyDir: File): ZediAdbManager =
            ZediAdbManager(null, AdbKeyStore(keyDir))

        /**
         * POSIX single-quote escaping: each ' becomes '\'' and the whole string is wrapped in
         * quotes, so ab'c turns into 'ab'\''c' and the shell reads it as one literal word.
         */
        fun shellQuote(raw: String): String = "'" + raw.replace("'", "'\\''") + "'"
    }

    /**
     * Read without a lock by isConnected and execShell; it is set and cleared only inside
     * connLock.
     */
    @Volatile private var activeClient: ZediAdbClient? = null
    /**
     * Created, started and stopped only under mdnsLock, through syncMdnsTrackerLocked.
     */
    private var mdnsTracker: ZediMdnsTracker? = null
    /** Наблюдение mDNS, запрошенное UI. */
    private var uiWatchActive: Boolean = false
    /** Наблюдение mDNS, запрошенное фоновым сервисом. */
    private var serviceWatchActive: Boolean = false
    /**
     * Unbounded cached pool: it runs the shell calls that execShell waits on with a timeout, and
     * the background connects that mDNS triggers.
     */
    private val ioExecutor = Executors.newCachedThreadPool()
    /** Сериализует [ensureConnected] и [disconnectQuietly]. */
    private val connLock = Any()
    /**
     * Held for a whole execShell call, so at most one shell command uses the shared client at a
     * time; ensureConnected takes connLock inside it.
     */
    private val cmdLock = Any()
    /**
     * Guards both watch flags and mdnsTracker.
     */
    private val mdnsLock = Any()

    /** Хост, на котором прошло последнее успешное сопряжение. */
    @Volatile var lastPairedHost: String = ""

    /** Порт окна сопряжения, найденный через mDNS. */
    @Volatile var discoveredPairingPort: Int = 0

    /** Основной порт «Wireless Debugging» после pairing — часто **другой** (не путать с окном ввода 6 цифр). */
    @Volatile var discoveredConnectPort: Int = 0
    /**
     * Host that went with the last pairing port seen by mDNS; it is used as a pairing host
     * candidate.
     */
    @Volatile var discoveredPairingHost: String = ""
    /**
     * Updated by mDNS and by each successful connect; it is a candidate for both pairing and
     * connecting.
     */
    @Volatile var discoveredConnectHost: String = ""

    /**
     * Returns false when there is no client.
     */
    fun isConnected(): Boolean =
        activeClient?.isConnected() == true

    /**
     * Включает или выключает наблюдение mDNS по запросу UI.
     */
    fun setUiMdnsWatch(context: Context, active: Boolean) {
        // The tracker runs while either requester wants it, so turning the UI flag off leaves it
        // running if the service flag is still set.
        synchronized(mdnsLock) {
            uiWatchActive = active
            syncMdnsTrackerLocked(context.applicationContext)
        }
    }

    /**
     * Включает или выключает наблюдение mDNS по запросу фонового сервиса.
     */
    fun setServiceMdnsWatch(context: Context, active: Boolean) {
        // Same rule as setUiMdnsWatch: each flag is kept on its own and the tracker follows their
        // OR.
        synchronized(mdnsLock) {
            serviceWatchActive = active
            syncMdnsTrackerLocked(context.applicationContext)
        }
    }

    /** [mdnsLock] удерживается вызывающим. */
    private fun syncMdnsTrackerLocked(ctx: Context) {
        // The tracker stays alive while at least one of the two flags is set.
        val wantTrack = uiWatchActive || serviceWatchActive
        if (!wantTrack) {
            // Stopping and dropping the tracker means the next request builds a new one with fresh
            // callbacks.
            mdnsTracker?.stop()
            mdnsTracker = null
            return
        }
        // Only one tracker exists at a time; its callbacks capture ctx from the first call that
        // created it.
        if (mdnsTracker == null) {
            mdnsTracker = ZediMdnsTracker(
                context = ctx,
                onPairingPort = { host, port ->
                    discoveredPairingHost = host
                    discoveredPairingPort = port
                    broadcastMdnsUpdate(ctx)
                },
                onConnectPort = { host, port ->
                    if (port in 1..65535) {
                        discoveredConnectHost = host
                        discoveredConnectPort = port
                        // The endpoint is saved so buildConnectPortCandidates and
                        // buildConnectHostCandidates can fall back to it later.
                        ZediPrefs.saveLastAdbEndpoint(ctx, host, port)
                        broadcastMdnsUpdate(ctx)
                        val paired = ZediPrefs.isAdbPaired(ctx)
                        val alreadyUp = isConnected()
                        // Auto-connect happens only after a pairing has been recorded and when no
                        // live client exists.
                        if (paired && !alreadyUp) {
                            // The connect runs on ioExecutor so the tracker callback is not
                            // blocked; ensureConnected then waits on connLock behind any connect
                            // already in progress.
                            ioExecutor.execute {
                                try {
                                    ensureConnected(ctx, host, port)
                                    // A second broadcast after the connect attempt lets listeners
                                    // refresh connection state; failures are swallowed and nothing
                                    // is broadcast.
                                    broadcastMdnsUpdate(ctx)
                                } catch (t: Throwable) {}
                            }
                        }
                    }
                }
            )
        }
        // start is called on every sync while tracking is wanted, not only right after creation.
        mdnsTracker?.start()
    }

    /**
     * Sends the four discovery fields to receivers in this app's package only; any failure to send
     * is ignored.
     */
    private fun broadcastMdnsUpdate(ctx: Context) {
        try {
            ctx.sendBroadcast(
                Intent("ru.zenrezo.mobile.ACTION_MDNS_UPDATE")
                    .setPackage(ctx.packageName)
                    .putExtra("pairing_host", discoveredPairingHost)
                    .putExtra("pairing_port", discoveredPairingPort)
                    .putExtra("connect_host", discoveredConnectHost)
                    .putExtra("connect_port", discoveredConnectPort)
            )
        } catch (_: Throwable) {
        }
    }

    /** Общий каталог для обмена файлами с shell во внешнем кэше приложения. */
    fun getSharedExternalStageRoot(context: Context): File {
        // When external cache storage is unavailable, the usual app-specific cache path under
        // primary storage is built from the package name.
        val base = context.externalCacheDir
            ?: File("/storage/emulated/0/Android/data/" + context.packageName + "/cache")
        // The result of mkdirs is not checked; callers learn about a missing directory only when
        // later file operations fail.
        return File(base, "zedi_stage").apply { mkdirs() }
    }

    /**
     * Сопряжение по 6-значному коду с перебором кандидатов хоста, затем подключение к основному порту.
     */
    fun pairAndConnect(
        context: Context?,
        explicitHost: String? = null,
        pairingPort: Int,
        code: String,
        explicitConnectPort: Int = 0,
        localHostCandidatesOverride: List<String>? = null,
    ): PairAndConnectResult {
        // Non-digits are stripped first, so "123 456" or "12-34-56" both become "123456".
        val digits = code.filter { it.isDigit() }
        require(digits.length == 6) { "Код подключения должен состоять ровно из 6 цифр" }
        require(pairingPort in 1..65535) {
            "Укажите корректный порт из окна «Подключение устройства с помощью кода» (1–65535)"
        }
        // This check runs only when a connect port was given; 0 or any out-of-range value skips
        // it.
        if (explicitConnectPort in 1..65535 && explicitConnectPort == pairingPort) {
            throw ZediWrongPortTypeException(
                "Порт окна кода ($pairingPort) и основной порт отладки не могут совпадать — это два разных порта!"
            )
        }
        val mdnsConnect = discoveredConnectPort
        // Example: mDNS announced connect port 37000 and pairing port 41000; entering 37000 as the
        // pairing port throws here, while entering 41000 passes.
        if (mdnsConnect in 1..65535 && pairingPort == mdnsConnect && pairingPort != discoveredPairingPort) {
            throw ZediWrongPortTypeException(
                "Порт $pairingPort — это основной порт Беспроводной отладки. Для сопряжения откройте " +
                    "«Подключение устройства с помощью кода подключения» и введите порт из всплывающего окна!",
            )
        }

        // Hosts come in priority order with loopback last; see buildPairingHostCandidates.
        val hosts = buildPairingHostCandidates(context, explicitHost, localHostCandidatesOverride)
        ZediLogger.info("Starting SPAKE2+ pairing on port $pairingPort across hosts=$hosts")

        var lastConnectError: Throwable? = null
        var pairedOnHost: String? = null
        var wrongCode = false
        // Hosts are tried only until one answers the pairing protocol; a rejected code stops the
        // loop too, because another host would see the same code.
        for (host in hosts) {
            try {
                val r = ZediPairingClient.pair(
                    host = host,
                    port = pairingPort,
                    sixDigitCode = digits,
                    keyStore = keyStore,
                    deviceName = DEVICE_NAME,
                )
                if (r.success) {
                    lastPairedHost = host
                    ZediLogger.info("SPAKE2+ pairing succeeded at $host:$pairingPort!")
                    pairedOnHost = host
                    break
                } else {
                    wrongCode = true
                    ZediLogger.warn("SPAKE2+ rejected 6-digit code at $host:$pairingPort")
                    break
                }
            } catch (e: ZediWrongPortTypeException) {
                throw e
            } catch (e: ConnectException) {
                lastConnectError = e
                ZediLogger.warn("Pairing TCP connect refused on $host:$pairingPort (${e.message})")
            } catch (e: SocketTimeoutException) {
                lastConnectError = e
                ZediLogger.warn("Pairing TCP timeout on $host:$pairingPort (${e.message})")
            } catch (e: IOException) {
                lastConnectError = e
                ZediLogger.warn("Pairing IO error on $host:$pairingPort: ${e.message}")
            }
        }
        // No host accepted: a rejected code returns a result, while unreachable hosts throw.
        if (pairedOnHost == null) {
            if (wrongCode) {
                return PairAndConnectResult(
                    pairedOk = false,
                    connectedOk = false,
                    messageRu = "Неверный 6-значный код (или окно настроек обновило код). Проверьте 6 цифр и попробуйте снова.",
                )
            }
            // Only the first 80 characters of the last network error go into the message.
            val hint = lastConnectError?.message?.take(80) ?: "порт недоступен"
            throw IOException(
                "Не удалось достучаться до окна кода на порту $pairingPort ($hint). " +
                    "Убедитесь, что окно с 6-значным кодом открыто на экране (удобнее всего вводить код через уведомление ZEDI сверху, " +
                    "не выходя из Настроек)!",
            )
        }
        // Clearing it means later port filters compare against 0, which no valid port equals, and
        // the mismatch check above has no pairing port to compare against.
        discoveredPairingPort = 0
        // With no context, pairing still succeeds but is not recorded, so the mDNS auto-connect
        // will not fire for it.
        context?.let { ZediPrefs.setAdbPaired(it, true) }

        // A valid explicit connect port becomes the discovered one, and the paired host fills the
        // connect host only if none is known yet.
        if (explicitConnectPort in 1..65535) {
            discoveredConnectPort = explicitConnectPort
            if (discoveredConnectHost.isBlank()) discoveredConnectHost = pairedOnHost
        }

        // Несколько попыток подключения после сопряжения; первая — с коротким ожиданием mDNS.
        val maxRounds = 12
        // At most 12 attempts with 400 ms sleeps between them (11 sleeps, 4.4 s) plus each
        // connect's own time; only the first attempt may wait 700 ms for an mDNS announcement.
        for (round in 0 until maxRounds) {
            val settle = if (round == 0) 700L else 0L
            if (ensureConnected(
                    context = context,
                    explicitHost = pairedOnHost,
                    explicitPort = explicitConnectPort,
                    localHostCandidatesOverride = localHostCandidatesOverride,
                    waitMdnsMs = settle,
                )
            ) {
                // The endpoint is read from the new client; the paired host is used if the client
                // has already gone.
                val ep = activeClient?.let { "${it.host}:${it.port}" } ?: pairedOnHost
                return PairAndConnectResult(
                    pairedOk = true,
                    connectedOk = true,
                    connectedEndpoint = ep,
                    messageRu = "Беспроводная отладка успешно подключена ($ep)!",
                )
            }
            if (round < maxRounds - 1) {
                try {
                    Thread.sleep(400)
                } catch (_: InterruptedException) {
                    // An interrupt stops retrying and falls through to the "paired but not
                    // connected" result.
                    break
                }
            }
        }
        return PairAndConnectResult(
            pairedOk = true,
            connectedOk = false,
            connectedEndpoint = null,
            messageRu = "Код принят и устройство сопряжено! Теперь укажите основной порт со страницы " +
                "«Беспроводная отладка» (под IP-адресом) и нажмите «Подключиться».",
        )
    }

    /** Только код, без явного порта. */
    fun pairWithSixDigitCode(context: Context, host: String, pairingPort: Int, code: String): Boolean {
        // A blank or loopback host is passed as null, so the candidate list comes from discovery
        // and local addresses instead.
        val r = pairAndConnect(
            context = context,
            explicitHost = host.takeIf { it.isNotBlank() && it != "127.0.0.1" },
            pairingPort = pairingPort,
            code = code,
        )
        // True only when both pairing and connecting succeeded; a rejected code gives false, while
        // unreachable hosts throw from pairAndConnect.
        return r.pairedOk && r.connectedOk
    }

    /**
     * Errors from close are ignored, and the field is always cleared, so the next ensureConnected
     * builds a new client.
     */
    fun disconnectQuietly() {
        synchronized(connLock) {
            try { activeClient?.close() } catch (_: Throwable) {}
            activeClient = null
        }
    }

    /**
     * Подключиться к основному порту. Если уже есть живой клиент — вернёт true.
     * Порт НЕ угадывается: используется только явный, известный по mDNS или сохранённый.
     *
     * Параметры:
     * - [explicitHost] / [explicitPort]: override из UI (ручной ввод).
     * - [localHostCandidatesOverride]: если задан — используется вместо локальных IPv4-адресов устройства.
     * - [waitMdnsMs]: сколько ждать mDNS-анонса connect-порта, если он ещё не пришёл.
     */
    fun ensureConnected(
        context: Context?,
        explicitHost: String? = null,
        explicitPort: Int = 0,
        localHostCandidatesOverride: List<String>? = null,
        waitMdnsMs: Long = 2200L,
    ): Boolean {
        // The whole check-and-connect runs under connLock, so two callers cannot both open a
        // client; the mDNS wait below takes mdnsLock while connLock is held.
        synchronized(connLock) {
            if (isConnected()) return true
            // The mDNS wait happens only when no port is known from discovery or the argument, a
            // context exists and waiting is allowed; a saved port does not skip it.
            if (discoveredConnectPort !in 1..65535 &&
                explicitPort !in 1..65535 &&
                context != null &&
                waitMdnsMs > 0L
            ) {
                awaitMdnsConnectPortIfNeeded(context, waitMdnsMs)
            }

            val hosts = buildConnectHostCandidates(context, explicitHost, localHostCandidatesOverride)
            // Ports come from the argument, discovery and saved preferences only, never guessed;
            // see buildConnectPortCandidates.
            val ports = buildConnectPortCandidates(context, explicitPort)
            if (ports.isEmpty()) {
                ZediLogger.warn("ensureConnected: no connect port known yet (mDNS pending & no saved port)")
                return false
            }
            var sawKeyRejected = false
            // Ports form the outer loop, so each port is tried on every host before the next port;
            // for example, 2 ports and 3 hosts give up to 6 connect attempts.
            for (port in ports) {
                for (host in hosts) {
                    val cli = ZediAdbClient(host, port, keyStore, DEVICE_NAME)
                    try {
                        // The first client that connects becomes the shared one, and its host and
                        // port are written back to the discovery fields and saved.
                        if (cli.connect(1800, 6500, true)) {
                            activeClient = cli
                            discoveredConnectHost = host
                            discoveredConnectPort = port
                            context?.let {
                                ZediPrefs.saveLastAdbEndpoint(it, host, port)
                                ZediPrefs.setAdbPaired(it, true)
                            }
                            ZediLogger.info("Connected to Wireless Debugging STLS at $host:$port")
                            return true
                        }
                    } catch (e: ZediAdbPairingRequiredException) {
                        sawKeyRejected = true
                        ZediLogger.warn("ADB key rejected at $host:$port (${e.message})")
                        cli.close()
                    } catch (t: Throwable) {
                        ZediLogger.warn("Direct STLS connect $host:$port note: ${t.message}")
                        cli.close()
                    }
                }
            }
            // The paired flag is cleared only when no candidate connected and at least one
            // rejected the key.
            if (sawKeyRejected && context != null) {
                ZediLogger.warn(
                    "adbd rejected stored key on active connect port — marking adb_paired=false so user can re-pair cleanly",
                )
                ZediPrefs.setAdbPaired(context, false)
            }
            return false
        }
    }

    /**
     * Ждёт появления connect-порта из mDNS. Если наблюдение не включено, на время ожидания
     * включает [uiWatchActive] и выключает его после ожидания.
     */
    private fun awaitMdnsConnectPortIfNeeded(context: Context, maxWaitMs: Long) {
        // Tracking is switched on only if neither requester had it on; the returned flag records
        // whether this call must switch it off again.
        val startedUiWatch = synchronized(mdnsLock) {
            val need = !uiWatchActive && !serviceWatchActive
            if (need) {
                uiWatchActive = true
                syncMdnsTrackerLocked(context.applicationContext)
            }
            need
        }
        try {
            // Polls every 120 ms until a connect port shows up or time runs out; with 2200 ms that
            // is about 18 polls.
            val deadline = System.currentTimeMillis() + maxWaitMs
            while (System.currentTimeMillis() < deadline) {
                if (discoveredConnectPort in 1..65535) break
                try {
                    Thread.sleep(120)
                } catch (_: InterruptedException) {
                    break
                }
            }
        } finally {
            if (startedUiWatch) {
                synchronized(mdnsLock) {
                    uiWatchActive = false
                    syncMdnsTrackerLocked(context.applicationContext)
                }
            }
        }
    }

    /**
     * Order: explicit host, mDNS pairing host, mDNS connect host, local IPv4 addresses, then
     * loopback; the linked set drops repeats and keeps first positions.
     */
    private fun buildPairingHostCandidates(
        context: Context?,
        explicitHost: String?,
        override: List<String>?,
    ): List<String> {
        // Without an override or a context, the local list is just loopback, which the filters
        // below drop until it is re-added at the end.
        val local = override ?: (context?.let { ZediMdnsTracker.getLocalIpv4Candidates(it) } ?: listOf("127.0.0.1"))
        val out = linkedSetOf<String>()
        if (!explicitHost.isNullOrBlank() && explicitHost != "127.0.0.1") out.add(explicitHost.trim())
        if (discoveredPairingHost.isNotBlank() && discoveredPairingHost != "127.0.0.1") out.add(discoveredPairingHost)
        if (discoveredConnectHost.isNotBlank() && discoveredConnectHost != "127.0.0.1") out.add(discoveredConnectHost)
        for (l in local) {
            if (l.isNotBlank() && l != "127.0.0.1") out.add(l)
        }
        if (explicitHost == "127.0.0.1" || discoveredPairingHost == "127.0.0.1") {
            out.add("127.0.0.1")
        }
        out.add("127.0.0.1")
        return out.toList()
    }

    /**
     * Like the pairing list, but it uses the connect host, last paired host and saved host instead
     * of the pairing host.
     */
    private fun buildConnectHostCandidates(
        context: Context?,
        explicitHost: String?,
        override: List<String>?,
    ): List<String> {
        val local = override ?: (context?.let { ZediMdnsTracker.getLocalIpv4Candidates(it) } ?: listOf("127.0.0.1"))
        // The saved host is kept only while it is still one of the device's current local
        // addresses.
        val interfaceSet = local.toSet()
        val out = linkedSetOf<String>()
        if (!explicitHost.isNullOrBlank() && explicitHost != "127.0.0.1") out.add(explicitHost.trim())
        if (discoveredConnectHost.isNotBlank() && discoveredConnectHost != "127.0.0.1") out.add(discoveredConnectHost)
        if (lastPairedHost.isNotBlank() && lastPairedHost != "127.0.0.1") out.add(lastPairedHost)
        context?.let { ctx ->
            ZediPrefs.getLastAdbHost(ctx)
                .takeIf { it.isNotBlank() && it != "127.0.0.1" && interfaceSet.contains(it) }
                ?.let { out.add(it) }
        }
        for (l in local) {
            if (l.isNotBlank() && l != "127.0.0.1") out.add(l)
        }
        out.add("127.0.0.1")
        return out.toList()
    }

    /**
     * Order: explicit, discovered, saved; discovered and saved ports equal to the current mDNS
     * pairing port are skipped. An empty result makes ensureConnected return false.
     */
    private fun buildConnectPortCandidates(context: Context?, explicitPort: Int): List<Int> {
        val out = linkedSetOf<Int>()
        if (explicitPort in 1..65535) out.add(explicitPort)
        if (discoveredConnectPort in 1..65535 && discoveredConnectPort != discoveredPairingPort) {
            out.add(discoveredConnectPort)
        }
        context?.let { ctx ->
            ZediPrefs.getLastAdbConnectPort(ctx).takeIf { it in 1..65535 && it != discoveredPairingPort }?.let { out.add(it) }
        }
        return out.toList()
    }

    /**
     * Each of the two attempts first ensures a connection; failing to connect throws at once
     * without a second attempt, choosing the message by the stored paired flag.
     */
    fun execShell(context: Context?, cmd: String, timeoutSec: Long = 25L): String {
        synchronized(cmdLock) {
            // Timeouts below 5 s are raised to 5 s: 2 gives 5000 ms for the client and a 7 s wait
            // on the future.
            val timeoutMs = timeoutSec.coerceAtLeast(5L) * 1000L
            var lastError: Throwable? = null
            repeat(2) { attempt ->
                if (!ensureConnected(context)) {
                    throw IOException(
                        if (context != null && !ZediPrefs.isAdbPaired(context)) {
                            "Требуется сопряжение Беспроводной отладки. Нажмите «Настроить» и введите 6-значный код."
                        } else {
                            "Беспроводная отладка не активна. Включите тумблер «Беспроводная отладка» в настройках Android."
                        },
                    )
                }
                // The client is read once, so a disconnect from another thread cannot swap it out
                // during this attempt.
                val cli = activeClient ?: throw IOException("ADB соединение закрыто")
                val future = ioExecutor.submit(
                    Callable {
                        cli.execShell(cmd, timeoutMs)
                    },
                )
                try {
                    // The outer wait is 2 s longer than the client's own timeout. Because repeat
                    // is inline, this return leaves execShell directly.
                    return future.get(timeoutSec.coerceAtLeast(5L) + 2L, TimeUnit.SECONDS)
                } catch (timeout: TimeoutException) {
                    // On timeout the task is cancelled and the socket dropped, so the second
                    // attempt reconnects from scratch.
                    future.cancel(true)
                    lastError = IOException("Превышено время ожидания команды Беспроводной отладки (${timeoutSec}с)")
                    ZediLogger.warn("ADB shell timeout after ${timeoutSec}s (attempt ${attempt + 1}); resetting socket")
                    disconnectQuietly()
                } catch (e: Throwable) {
                    // ExecutionException from the future is unwrapped to the client's own error.
                    lastError = e.cause ?: e
                    future.cancel(true)
                    ZediLogger.warn("ADB shell error on attempt ${attempt + 1}: ${lastError?.message}")
                    disconnectQuietly()
                }
            }
            // After two failures, an IOException is rethrown as is; any other error is wrapped in
            // one.
            throw lastError as? IOException ?: IOException(
                lastError?.message ?: "Ошибка выполнения команды Беспроводной отладки",
                lastError,
            )
        }
    }

    /** Размер обычного файла на устройстве или null, если файла нет. */
    fun statRemoteSize(context: Context, remotePath: String): Long? {
        // The shell prints the size only for a regular file; a missing path gives empty output,
        // and any non-numeric first line also gives null.
        val q = shellQuote(remotePath)
        return execShell(
            context,
            "if [ -f $q ]; then stat -c '%s' $q; fi",
            timeoutSec = 10L,
        ).trim().lineSequence().firstOrNull()?.trim()?.toLongOrNull()
    }

    /**
     * -e is true for any kind of entry, including directories.
     */
    fun remoteExists(context: Context, remotePath: String): Boolean =
        execShell(context, "if [ -e ${shellQuote(remotePath)} ]; then echo 1; fi", timeoutSec = 10L).trim() == "1"

    /**
     * Копирует удалённый файл через общий каталог [getSharedExternalStageRoot] (`cp` + `chmod 666`)
     * и затем перемещает его в [destLocalFile].
     */
    fun copyRemoteToLocalFile(context: Context, remotePath: String, destLocalFile: File): Boolean {
        // The temporary file lives under the shared stage directory, so the shell writes it and
        // the app then reads it as an ordinary local file.
        val shared = getSharedExternalStageRoot(context)
        val stageDir = File(shared, "io").apply { mkdirs() }
        // Eight characters of a random UUID keep parallel transfers from sharing a temporary name.
        val tmp = File(stageDir, "in_" + UUID.randomUUID().toString().take(8) + ".tmp")
        try {
            val cmd = buildString {
                append("mkdir -p ")
                append(shellQuote(stageDir.absolutePath))
                append(" && if [ -f ")
                append(shellQuote(remotePath))
                append(" ]; then cp -f ")
                append(shellQuote(remotePath))
                append(" ")
                append(shellQuote(tmp.absolutePath))
                // chmod 666 makes the copy written by the shell readable by the app.
                append(" && chmod 666 ")
                append(shellQuote(tmp.absolutePath))
                // The marker is printed only when the file exists and every step of the && chain
                // succeeded, so its absence covers a missing file and failed copies alike.
                append(" && echo ZEDI_IO_OK; fi")
            }
            val out = execShell(context, cmd, timeoutSec = 45L)
            if (!out.contains("ZEDI_IO_OK")) return false
            if (!tmp.isFile) return false
            destLocalFile.parentFile?.mkdirs()
            if (destLocalFile.exists()) destLocalFile.delete()
            // If rename fails, the file is copied instead; the finally block then removes the
            // leftover temporary file.
            if (!tmp.renameTo(destLocalFile)) {
                tmp.copyTo(destLocalFile, overwrite = true)
            }
            return true
        } finally {
            // After a successful rename the temporary file no longer exists, so only failed or
            // copied cases delete anything here.
            if (tmp.exists()) tmp.delete()
        }
    }

    /**
     * Читает удалённый файл целиком в память через [copyRemoteToLocalFile]; null, если файла нет.
     */
    fun pullRemoteBytes(context: Context, remotePath: String): ByteArray? {
        val shared = getSharedExternalStageRoot(context)
        val stageDir = File(shared, "io").apply { mkdirs() }
        // This file is the destination for copyRemoteToLocalFile, which moves its own staged copy
        // onto it; it is deleted once the bytes are read.
        val tmp = File(stageDir, "pull_" + UUID.randomUUID().toString().take(8) + ".bin")
        return try {
            if (!copyRemoteToLocalFile(context, remotePath, tmp)) return null
            tmp.takeIf { it.isFile }?.readBytes()
        } finally {
            if (tmp.exists()) tmp.delete()
        }
    }

    @Throws(IOException::class)
    fun pushLocalFileToRemote(context: Context, localFile: File, remotePath: String) {
        val shared = getSharedExternalStageRoot(context)
        val stageDir = File(shared, "io").apply { mkdirs() }
        // Files already anywhere under the shared stage root are pushed in place; others are first
        // copied into the io directory so the shell can read them.
        val source = if (localFile.absolutePath.startsWith(stageDir.parentFile?.absolutePath ?: "___")) {
            localFile
        } else {
            File(stageDir, "push_" + UUID.randomUUID().toString().take(8) + ".bin").also {
                localFile.copyTo(it, overwrite = true)
            }
        }
        try {
            val cmd = buildString {
                append("mkdir -p ")
                // The parent is taken as everything before the last slash of the remote path.
                append(shellQuote(remotePath.substringBeforeLast('/')))
                append(" && cp -f ")
                append(shellQuote(source.absolutePath))
                append(" ")
                // The copy lands next to the target and is then moved over it, so the final name
                // appears only after the copy finished.
                append(shellQuote("$remotePath.zedi_tmp"))
                append(" && mv -f ")
                append(shellQuote("$remotePath.zedi_tmp"))
                append(" ")
                append(shellQuote(remotePath))
                append(" && echo ZEDI_PUSH_OK")
            }
            val out = execShell(context, cmd, timeoutSec = 45L)
            // A missing marker means some step of the chain failed; that becomes an IOException,
            // unlike the false return of the pull path.
            if (!out.contains("ZEDI_PUSH_OK")) {
                throw IOException("Не удалось скопировать файл в $remotePath")
            }
        } finally {
            // Only the staged copy is deleted; the caller's own file is never removed here.
            if (source != localFile && source.exists()) {
                source.delete()
            }
        }
    }

    @Throws(IOException::class)
    fun pushRemoteBytes(context: Context, remotePath: String, data: ByteArray) {
        val shared = getSharedExternalStageRoot(context)
        // Writing under the shared root means pushLocalFileToRemote pushes this file in place
        // instead of copying it again.
        val tmp = File(File(shared, "io").apply { mkdirs() }, "bytes_" + UUID.randomUUID().toString().take(8) + ".bin")
        try {
            tmp.writeBytes(data)
            pushLocalFileToRemote(context, tmp, remotePath)
        } finally {
            // Deleted whether or not the push succeeded.
            if (tmp.exists()) tmp.delete()
        }
    }
}
