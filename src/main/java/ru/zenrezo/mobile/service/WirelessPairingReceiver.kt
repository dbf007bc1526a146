/*
 * Handles the text a user types into the wireless-debugging pairing notification, turning it into
 * an ADB pairing or connect attempt. onReceive reads the reply and the port extras, then hands the
 * work to an IO coroutine; goAsync keeps the broadcast open until that coroutine's finally block
 * runs. parseNotificationReply classifies the text as a connect-only request or a pair request,
 * and ZediAdbManager carries it out, with its mDNS-discovered ports taking priority. The outcome
 * replaces the notification and is broadcast to this app's package only.
 */
package ru.zenrezo.mobile.service

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.zenrezo.mobile.storage.ZediAdbManager
import ru.zenrezo.mobile.util.ZediLogger
import java.io.IOException

class WirelessPairingReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // With no RemoteInput results the intent is not an inline reply, so it returns before
        // goAsync is ever called.
        val remoteInput = RemoteInput.getResultsFromIntent(intent) ?: return
        // A missing reply becomes an empty string, which the parser rejects with its empty-input
        // message shown in the notification.
        val rawInput = remoteInput.getCharSequence("zedi_6digit_pairing_code")?.toString()?.trim().orEmpty()

        // A missing extra yields 0, which every range check below treats as unknown because valid
        // ports start at 1.
        val pairingPort =
            intent.getIntExtra("pairing_port", 0)
        val connectPort =
            intent.getIntExtra("connect_port", 0)
        val connectOnlyMode = intent.getBooleanExtra("connect_only_mode", false)

        // Every path through the coroutine must reach pendingResult.finish(), otherwise the
        // broadcast stays pending.
        val pendingResult = goAsync()
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch {
            val appCtx = context.applicationContext
            val mgr = appCtx.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as NotificationManager
            val adbMgr = ZediAdbManager.getInstance(appCtx)

            // This posts under the same id as the waiting and error notifications, so it replaces
            // the one the user replied to.
            mgr.notify(WirelessPairingService.NOTIF_ID, WirelessPairingService.buildProgressNotification(appCtx, "Проверка кода и подключение..."))

            // Порты, найденные по mDNS, важнее переданных в интенте
            val pairingPortFinal = if (adbMgr.discoveredPairingPort > 0) adbMgr.discoveredPairingPort else pairingPort
            // For example, if the intent carries 37000 but mDNS found 41235, then 41235 is used.
            val connectPortFinal = if (adbMgr.discoveredConnectPort > 0) adbMgr.discoveredConnectPort else connectPort

            try {
                val parsed =
                    parseNotificationReply(rawInput, pairingPortFinal, adbMgr.discoveredPairingHost, connectOnlyMode)
                when (parsed) {
                    is ParsedNotificationReply.ConnectPortOnlyRequest -> {
                        val host = parsed.host
                        val connectOk =
                            adbMgr.ensureConnected(
                                appCtx,
                                host,
                                parsed.connectPort,
                            )
                        if (!connectOk) {
                            throw IllegalStateException(
                                "Не удалось подключиться к основному порту ${parsed.connectPort}. Проверьте цифры «IP-адрес и порт» на экране Беспроводной отладки.",
                            )
                        }
                        // The host is null when only a port was typed, so the shown endpoint falls
                        // back to the mDNS connect host.
                        onFullyConnected(appCtx, mgr, "${host ?: adbMgr.discoveredConnectHost}:${parsed.connectPort}")
                    }
                    is ParsedNotificationReply.PairRequest -> {
                        // A third number in a "port code port" reply overrides the discovered or
                        // intent connect port.
                        val cPort = if (parsed.optionalConnectPort > 0) parsed.optionalConnectPort else connectPortFinal
                        val result =
                            adbMgr.pairAndConnect(
                                appCtx,
                                parsed.host,
                                parsed.pairingPort,
                                parsed.sixDigitCode,
                                cPort,
                            )
                        when {
                            result.pairedOk && result.connectedOk ->
                                onFullyConnected(appCtx, mgr, result.connectedEndpoint)
                            // This is rethrown into the catch below so the manager's message
                            // reaches both the notification and the result broadcast.
                            !result.pairedOk ->
                                throw IllegalStateException(result.messageRu)
                            else -> {
                                // Сопряжение прошло, но подключение нет — ждём основной порт
                                mgr.notify(
                                    WirelessPairingService.NOTIF_ID,
                                    WirelessPairingService.buildWaitingNotification(
                                        appCtx,
                                        0,
                                        adbMgr.discoveredConnectPort,
                                        true,
                                    ),
                                )
                                // Pairing is stored but there is no connection yet, so the waiting
                                // notification asks only for the connect port.
                                appCtx.sendBroadcast(
                                    Intent("ru.zenrezo.mobile.ACTION_MDNS_UPDATE").setPackage(appCtx.packageName),
                                )
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
                // Catching Throwable means the parser's require and check failures end here too,
                // as do connection errors.
                ZediLogger.error("Notification pairing failed", e)
                val err = e.message ?: "Проверьте код подключения и попробуйте снова"
                // Connect-only mode stays on in the retry notification only while no pairing port
                // has been discovered.
                mgr.notify(
                    WirelessPairingService.NOTIF_ID,
                    WirelessPairingService.buildWaitingNotification(
                        appCtx,
                        adbMgr.discoveredPairingPort,
                        adbMgr.discoveredConnectPort,
                        connectOnlyMode && adbMgr.discoveredPairingPort <= 0,
                        err,
                    ),
                )
                appCtx.sendBroadcast(
                    Intent("ru.zenrezo.mobile.ACTION_PAIRING_RESULT")
                        .setPackage(appCtx.packageName)
                        .putExtra("ok", false)
                        .putExtra("error", err),
                )
            } finally {
                // This runs after success, the waiting state or an error alike, releasing the
                // goAsync hold.
                pendingResult.finish()
            }
        }
    }

    companion object {

        /** `IP:порт`, например `192.168.1.5:42723`. */
        private val IPV4_PORT_TOKEN_RE = Regex("^(\\d{1,3}(?:\\.\\d{1,3}){3}):(\\d{2,5})$")

        // Inline/уведомление принимает:
        // - `6 цифр` (в том числе разбитые на несколько групп);
        // - `порт + 6 цифр` (и, опционально, третьим числом порт подключения) или `6 цифр + порт`;
        // - `IP:порт` и затем 6 цифр (сегментами или одной строкой) — как на экране с «IP-адрес и порт»;
        // - кратко `6 цифр` если уже `pairing` из mDNS;
        // - в режиме [connectOnlyMode]: `IP:порт` или порт из 4–5 цифр — считаем основным Connect.
        @Suppress("DEPRECATION")
        @Throws(IOException::class)
        internal fun parseNotificationReply(
            rawInput: String,
            discoveredPairingPort: Int,
            discoveredPairingHost: String = "",
            connectOnlyMode: Boolean = false,
        ): ParsedNotificationReply {
            // The forms are tried in a fixed order and the first match wins: connect-only forms,
            // then IP:port followed by a code, then exactly six digits in total, then port plus
            // code or code plus port.
            val input = rawInput.trim()
            // The require call throws IllegalArgumentException, which the receiver turns into an
            // error notification.
            require(input.isNotEmpty()) { "Пустой ввод — отправьте 6-значный код" }
            if (connectOnlyMode) {
                val m = IPV4_PORT_TOKEN_RE.matchEntire(input)
                if (m != null) {
                    val h = m.groupValues[1]
                    val p = m.groupValues[2].toIntOrNull() ?: 0
                    if (p in 1..65535) {
                        return ParsedNotificationReply.ConnectPortOnlyRequest(h, p)
                    }
                }
                // Separators are dropped, so "41 235" becomes 41235. Ports below 1024 are
                // rejected. Input that does not match falls through to the pairing forms, so
                // "123456" still parses as a code.
                val allDigits = input.filter { it.isDigit() }
                val asPort = allDigits.toIntOrNull() ?: 0
                if (allDigits.length in 4..5 && asPort in 1024..65535) {
                    return ParsedNotificationReply.ConnectPortOnlyRequest(null, asPort)
                }
            }
            // The first token is checked on its own because it must be a whole IP:port.
            val tokens = input.split(Regex("\\s+")).filter { it.isNotBlank() }
            if (tokens.size >= 2) {
                val m0 = IPV4_PORT_TOKEN_RE.matchEntire(tokens[0])
                if (m0 != null) {
                    val h0 = m0.groupValues[1]
                    val p0 = m0.groupValues[2].toIntOrNull() ?: 0
                    val rest0 = tokens.drop(1).joinToString("").filter { it.isDigit() }
                    if (p0 in 1..65535 && rest0.length == 6) {
                        return ParsedNotificationReply.PairRequest(h0, p0, rest0)
                    }
                }
            }
            val pieces = Regex("\\d+").findAll(input).map { it.value }.toList()
            val flatSix = pieces.joinToString("")
            // Any grouping that totals six digits counts as a code, for example "12 34 56". This
            // check comes before the port forms, so "1234 56" is treated as a code and not as a
            // port.
            if (flatSix.length == 6) {
                // The check call throws IllegalStateException, and its message tells the user to
                // add the port.
                check(discoveredPairingPort in 1..65535) {
                    "Порт окна кода ещё не обнаружен по Wi-Fi. Отправьте здесь ЧЕРЕЗ ПРОБЕЛ порт из окна кода и 6 цифр (например: 39451 $flatSix)"
                }
                return ParsedNotificationReply.PairRequest(
                    host = discoveredPairingHost.ifBlank { null },
                    pairingPort = discoveredPairingPort,
                    sixDigitCode = flatSix,
                )
            }
            if (pieces.size >= 2) {
                val a = pieces[0]
                val b = pieces[1]
                val pNum = a.toIntOrNull() ?: 0
                // For example, "39451 123456 41235" gives pairing port 39451, code 123456 and
                // connect port 41235. A third number that is invalid becomes 0.
                if (pNum in 1..65535 && b.length == 6) {
                    return ParsedNotificationReply.PairRequest(
                        host = discoveredPairingHost.ifBlank { null },
                        pairingPort = pNum,
                        sixDigitCode = b,
                        optionalConnectPort = pieces.getOrNull(2)?.toIntOrNull()?.takeIf { it in 1..65535 } ?: 0,
                    )
                }
                val pNum2 = b.toIntOrNull() ?: 0
                // This is the reversed order, such as "123456 39451"; no connect port is taken in
                // this form.
                if (a.length == 6 && pNum2 in 1..65535) {
                    return ParsedNotificationReply.PairRequest(
                        host = discoveredPairingHost.ifBlank { null },
                        pairingPort = pNum2,
                        sixDigitCode = a,
                    )
                }
            }
            // This is reached for any other input, including a seven-digit run or a bad port.
            throw IllegalArgumentException(
                "Введите 6 цифр кода (напр. 123456) или «ПОРТ КОД» через пробел (напр. 39451 123456)",
            )
        }
    }

    private fun onFullyConnected(
        appCtx: android.content.Context,
        mgr: NotificationManager,
        endpoint: String?,
    ) {
        // Posts the connected notification under id 4202.
        mgr.notify(
            4202,
            WirelessPairingService.buildConnectedNotification(appCtx, endpoint),
        )
        // Tells WirelessPairingService to stop its pairing watch once the connection exists.
        val stopIntent =
            Intent(appCtx, WirelessPairingService::class.java).apply {
                action = "ru.zenrezo.mobile.ACTION_STOP_PAIRING_WATCH"
            }
        appCtx.startService(stopIntent)
        // Only a success flag is sent, with no endpoint; the failure broadcast in onReceive adds
        // an error text.
        appCtx.sendBroadcast(
            Intent("ru.zenrezo.mobile.ACTION_PAIRING_RESULT")
                .setPackage(appCtx.packageName)
                .putExtra("ok", true),
        )
    }
}
