/*
 * A foreground service watches for wireless debugging over mDNS and keeps a notification up to
 * date so the user can type the pairing code or port right in the notification shade.
 * onStartCommand builds the waiting notification from the ports ZediAdbManager has found, then
 * enables the manager's mDNS watch. Each ACTION_MDNS_UPDATE broadcast either rebuilds that
 * notification with the current ports or, once ADB reports connected, posts a separate success
 * notification, broadcasts the result and stops. The notification's reply action sends the typed
 * text to WirelessPairingReceiver, along with the ports known when the notification was last
 * built.
 */
package ru.zenrezo.mobile.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import ru.zenrezo.mobile.R
import ru.zenrezo.mobile.storage.ZediAdbManager
import ru.zenrezo.mobile.ui.MainActivity
import ru.zenrezo.mobile.util.ZediLogger
import ru.zenrezo.mobile.util.ZediPrefs

class WirelessPairingService : Service() {
    /**
     * The builders are static, so they can be called without a running service instance and with
     * any Context.
     */
    companion object {
        const val CHANNEL_ID      = "zedi_wireless_pairing"
        /**
         * The waiting and progress notifications share this id, so each notify replaces the one
         * before. The success notification uses 4202, so removing this one does not remove it.
         */
        const val NOTIF_ID        = 4201
        const val ACTION_START    = "ru.zenrezo.mobile.ACTION_START_PAIRING_WATCH"
        const val ACTION_STOP     = "ru.zenrezo.mobile.ACTION_STOP_PAIRING_WATCH"
        const val ACTION_MDNS_UPDATE   = "ru.zenrezo.mobile.ACTION_MDNS_UPDATE"
        const val ACTION_PAIRING_RESULT = "ru.zenrezo.mobile.ACTION_PAIRING_RESULT"
        /**
         * The RemoteInput below is built with the same string literal, not this constant, so the
         * two values must be kept equal when either one changes.
         */
        const val KEY_PAIRING_CODE = "zedi_6digit_pairing_code"

        /**
         * Creating a channel with an id that already exists does not reset the user's importance
         * setting, so this can be called on every service start.
         */
        fun ensureChannel(context: Context) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val ch = NotificationChannel(
                CHANNEL_ID,
                "Подключение Беспроводной отладки ZEDI",
                NotificationManager.IMPORTANCE_HIGH // IMPORTANCE_HIGH для Heads-up!
            )
            ch.description = "Позволяет ввести 6-значный код подключения прямо из шторки уведомлений"
            nm.createNotificationChannel(ch)
        }

        /** PendingIntent для открытия MainActivity из уведомлений */
        private fun openAppPendingIntent(context: Context): android.app.PendingIntent {
            // CLEAR_TOP with SINGLE_TOP brings back a running MainActivity instead of stacking a
            // new copy on top.
            val openIntent = Intent(context, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
            // Request code 100 with FLAG_UPDATE_CURRENT means all three notification kinds share
            // one immutable PendingIntent.
            return android.app.PendingIntent.getActivity(
                context, 100, openIntent,
                android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
            )
        }

        /**
         * Ongoing with an indeterminate progress bar (max 0, indeterminate true), so the user
         * cannot swipe it away while work is in progress.
         */
        fun buildProgressNotification(context: Context, statusText: String): Notification {
            return NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_shield_check)
                .setContentTitle("ZEDI: Подключение Беспроводной отладки...")
                .setContentText(statusText)
                .setStyle(NotificationCompat.BigTextStyle().bigText(statusText))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(true)
                .setProgress(0, 0, true)
                .setContentIntent(openAppPendingIntent(context))
                .build()
        }

        /**
         * A null or blank endpoint falls back to the generic text. The notification is
         * auto-cancelled and not ongoing, so it stays dismissable after the service stops.
         */
        fun buildConnectedNotification(context: Context, endpoint: String? = null): Notification {
            val finalStatus = if (!endpoint.isNullOrBlank()) {
                "Беспроводная отладка подключена ($endpoint). Нажмите, чтобы вернуться в ZEDI и установить русификатор!"
            } else {
                "Беспроводная отладка активна! Нажмите, чтобы вернуться в ZEDI и установить русификатор."
            }
            return NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_shield_check)
                .setContentTitle("✓ ZEDI подключён к Беспроводной отладке!")
                .setContentText(finalStatus)
                .setStyle(NotificationCompat.BigTextStyle().bigText(finalStatus))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(openAppPendingIntent(context))
                .build()
        }

        fun buildWaitingNotification(
            context: Context,
            pairingPort: Int,
            connectPort: Int = 0,
            alreadyPairedNeedConnectPortOnly: Boolean = false,
            errorPrefix: String? = null
        ): Notification {
            // The modes are checked in order: connect-only, then a known pairing port, then
            // neither. For example, pairingPort=0, connectPort=37000 and not connect-only give the
            // "code or PORT CODE" hint and the title that says debugging was found.
            val replyHint = if (alreadyPairedNeedConnectPortOnly) {
                "Введите основной порт с экрана (5 цифр)"
            } else if (pairingPort > 0) {
                "Введите 6-значный код подключения"
            } else {
                "6 цифр кода (или «ПОРТ КОД» через пробел)"
            }

            val replyLabel = if (alreadyPairedNeedConnectPortOnly) {
                "Ввести основной порт"
            } else if (pairingPort > 0) {
                "Ввести 6-значный код"
            } else {
                "Ввести код (или порт и код)"
            }

            // Поле ввода ответа прямо из шторки уведомлений
            val remoteInput = RemoteInput.Builder("zedi_6digit_pairing_code")
                .setLabel(replyHint)
                .build()

            // Намерение для обработки ввода кода в WirelessPairingReceiver
            val replyIntent = Intent(context, WirelessPairingReceiver::class.java).apply {
                // These extras capture the ports as they were when this notification was built, so
                // the receiver sees exactly what the user was shown.
                putExtra("pairing_port", pairingPort)
                putExtra("connect_port", connectPort)
                putExtra("connect_only_mode", alreadyPairedNeedConnectPortOnly)
            }

            // Request code 101 with FLAG_UPDATE_CURRENT keeps one reply PendingIntent whose extras
            // are overwritten on every rebuild. FLAG_MUTABLE on Android 12+ lets the system write
            // the RemoteInput text into the intent.
            val replyPendingIntent = PendingIntent.getBroadcast(
                context,
                101,
                replyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            )

            val replyAction = NotificationCompat.Action.Builder(
                R.drawable.ic_wireless_adb,
                replyLabel,
                replyPendingIntent
            ).addRemoteInput(remoteInput).build()

            // An error title takes priority over every mode title, while the message body below
            // still follows the mode.
            val title = if (!errorPrefix.isNullOrBlank()) {
                "ZEDI: Повторите ввод"
            } else if (alreadyPairedNeedConnectPortOnly) {
                "ZEDI: Код принят! Укажите основной порт"
            } else if (pairingPort > 0) {
                "ZEDI: Окно кода найдено (порт $pairingPort)"
            } else if (connectPort > 0) {
                "ZEDI: Отладка найдена — откройте окно кода"
            } else {
                "ZEDI: Ожидание Беспроводной отладки"
            }

            val msg = if (alreadyPairedNeedConnectPortOnly) {
                "Устройство сопряжено! Посмотрите «IP-адрес и порт» на главном экране Беспроводной отладки и отправьте 5 цифр порта ниже."
            } else if (pairingPort > 0) {
                "Нажмите «Ввести 6-значный код» ниже и отправьте 6 цифр с экрана настроек (не закрывая всплывающее окно кода!)."
            } else if (connectPort > 0) {
                "Основной порт ($connectPort) уже обнаружен ✓ Нажмите «Подключение устройства с помощью кода подключения» и отправьте 6 цифр ниже."
            } else {
                "Включите «Беспроводная отладка» -> «Подключение устройства с помощью кода». Если порт не определился сам, отправьте: ПОРТ КОД (напр. 39451 123456)."
            }

            // The error is shown as a warning line above the normal instructions rather than
            // replacing them.
            val finalMsg = if (!errorPrefix.isNullOrBlank()) {
                "⚠ $errorPrefix\n$msg"
            } else msg

            // Only a plain waiting update (no error, pairingPort <= 0) alerts once. Once a pairing
            // port is found or an error is passed, every update can sound and show as heads-up
            // again.
            return NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_shield_check)
                .setContentTitle(title)
                .setContentText(finalMsg)
                .setStyle(NotificationCompat.BigTextStyle().bigText(finalMsg))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(true)
                .setOnlyAlertOnce(errorPrefix.isNullOrBlank() && pairingPort <= 0) // Без ошибки и окна кода повторные обновления идут без звука
                .setContentIntent(openAppPendingIntent(context))
                .addAction(replyAction) // Подключаем Reply action прямо в шторку!
                .build()
        }
    }

    /** Обновляет уведомление ожидания с текущими найденными портами. */
    private fun refreshForegroundNotification() {
        // Connect-only mode is decided as in onStartCommand: a paired phone with no port found
        // keeps asking for the main port.
        val adbManager = ZediAdbManager.getInstance(this)
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(
            NOTIF_ID,
            buildWaitingNotification(
                this,
                adbManager.discoveredPairingPort,
                adbManager.discoveredConnectPort,
                alreadyPairedNeedConnectPortOnly = ZediPrefs.isAdbPaired(this) && adbManager.discoveredPairingPort <= 0 && adbManager.discoveredConnectPort <= 0
            )
        )
    }

    /**
     * Registered as not exported from Android 13, so on those versions it only gets the update
     * broadcasts this app sends.
     */
    private val mdnsUpdateReceiver = object : android.content.BroadcastReceiver() {
        override fun onReceive(context: android.content.Context?, intent: android.content.Intent?) {
            if (intent?.action != ACTION_MDNS_UPDATE) return
            val adbManager = ZediAdbManager.getInstance(this@WirelessPairingService)

            // Being connected takes priority over any newly found ports; no further refresh
            // happens after this.
            if (adbManager.isConnected()) {
                // ADB уже подключён — показываем отдельное уведомление об успехе и завершаем наблюдение
                val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                nm.notify(
                    4202,
                    buildConnectedNotification(this@WirelessPairingService)
                )
                // Сообщаем приложению об успешном подключении
                sendBroadcast(Intent(ACTION_PAIRING_RESULT).setPackage(packageName).putExtra("ok", true))
                // This removes the foreground notification, while notification 4202 stays visible.
                stopSelfCleanly()
                return
            }

            // Обновляем уже активное уведомление с найденными портами
            refreshForegroundNotification()
        }
    }

    /**
     * The receiver is registered here, before onStartCommand turns on the watch, so updates
     * triggered by starting the watch are not missed.
     */
    override fun onCreate() {
        super.onCreate()
        ensureChannel(this)

        val filter = android.content.IntentFilter(ACTION_MDNS_UPDATE)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mdnsUpdateReceiver, filter, android.content.Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(mdnsUpdateReceiver, filter)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A stop request never posts a foreground notification; it only tears down.
        if (intent?.action == ACTION_STOP) {
            stopSelfCleanly()
            return START_NOT_STICKY
        }

        val adbManager = ZediAdbManager.getInstance(this)
        val alreadyPaired = ZediPrefs.isAdbPaired(this)

        // Connect-only mode applies only when pairing was stored earlier and neither port has been
        // found yet. Finding either port puts the service back into code entry.
        val notification = buildWaitingNotification(
            this,
            adbManager.discoveredPairingPort,
            adbManager.discoveredConnectPort,
            alreadyPairedNeedConnectPortOnly = alreadyPaired && adbManager.discoveredPairingPort <= 0 && adbManager.discoveredConnectPort <= 0
        )

        // On Android 12+ the system can refuse a foreground start from the background by throwing.
        // The service then stops without ever enabling the mDNS watch.
        try {
            // startForeground может быть запрещён, если приложение находится в фоне
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                // From Android 10 the data-sync type is passed explicitly.
                startForeground(
                    NOTIF_ID,
                    notification,
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                )
            } else {
                startForeground(NOTIF_ID, notification)
            }
        } catch (e: Throwable) {
            ZediLogger.warn("startForeground disallowed in background (${e.javaClass.simpleName}): ${e.message}")
            stopSelf()
            return START_NOT_STICKY
        }

        // Включаем наблюдение mDNS (основной порт и окно кода)
        adbManager.setServiceMdnsWatch(this, true)
        return START_NOT_STICKY
    }

    /**
     * The watch is disabled first so no more updates arrive while the notification is removed and
     * the service stops.
     */
    private fun stopSelfCleanly() {
        ZediAdbManager.getInstance(this).setServiceMdnsWatch(this, false)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        // runCatching absorbs the exception thrown when the receiver is not registered.
        runCatching { unregisterReceiver(mdnsUpdateReceiver) }
        // Disabling the watch again here covers exits that skip stopSelfCleanly, such as the
        // startForeground failure path or a stop by the system.
        ZediAdbManager.getInstance(this).setServiceMdnsWatch(this, false)
        super.onDestroy()
    }

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
