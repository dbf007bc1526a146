package ru.zenrezo.mobile

import android.app.Application
import android.content.Intent
import android.os.Process
import kotlin.system.exitProcess
import org.conscrypt.Conscrypt
import ru.zenrezo.mobile.model.ZediEndpoints
import ru.zenrezo.mobile.service.ZediUpdateGuardWorker
import ru.zenrezo.mobile.ui.CrashSupportActivity
import ru.zenrezo.mobile.util.ZediLogger
import ru.zenrezo.mobile.util.ZediPrefs

class ZediApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        ZediLogger.init(this)
        // Installed before the Conscrypt check and the worker scheduling, so failures in those
        // steps are also routed to the crash handler.
        installUncaughtCrashSupportHandler()
        try {
            ZediLogger.info("Conscrypt TLS 1.3 engine available=" + Conscrypt.isAvailable())
        } catch (t: Throwable) {
            ZediLogger.warn("Conscrypt check note: ${t.message}")
        }
        ZediLogger.info("ZEDI Mobile v${ZediEndpoints.APP_VERSION} (universal) started")
        // Periodic work is scheduled only when both the consent flag and the auto-keep flag are
        // set.
        if (ZediPrefs.isConsentGranted(this) && ZediPrefs.isAutoKeepEnabled(this)) {
            ZediUpdateGuardWorker.schedulePeriodic(this)
        }
    }

    private fun installUncaughtCrashSupportHandler() {
        val processTag = try {
            Application.getProcessName().orEmpty()
        } catch (e: Throwable) {
            ""
        }
        // A process whose name ends with ":crash_support" keeps its existing handler; if the name
        // lookup throws, the empty tag does not match and the handler is installed.
        if (processTag.endsWith(":crash_support")) return

        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        val app = this
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                ZediLogger.init(app)
                val summary = buildString {
                    append("Произошла непредвиденная ошибка: ")
                    // A blank message falls back to the exception's class name.
                    append((throwable.message ?: throwable.javaClass.simpleName).trim().ifBlank { "Непредвиденный сбой (${throwable.javaClass.simpleName})" })
                }
                ZediLogger.error("Uncaught exception on thread ${thread.name}", throwable)
                ZediPrefs.savePendingCrashSummary(app, summary)

                // Экран сбоя показываем не чаще раза в 20 секунд, после чего текущий процесс завершается.
                val now = System.currentTimeMillis()
                val lastScreen = ZediPrefs.getLastCrashScreenEpochMs(app)
                // First crash: the stored time is assumed to start at 0, so the gap is large and
                // the screen launches; a crash 5 000 ms after a launch gives 5 000, not above 20
                // 000, so it is skipped.
                val canLaunchCrashScreen = now - lastScreen > 20_000L
                if (canLaunchCrashScreen) {
                    ZediPrefs.markCrashScreenLaunchedNow(app)
                    val crashIntent = Intent(app, CrashSupportActivity::class.java).apply {
                        putExtra("error_summary", summary)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    }
                    app.startActivity(crashIntent)
                    // Short pause before the kill, giving the activity start a moment to be
                    // dispatched.
                    Thread.sleep(150L)
                    Process.killProcess(Process.myPid())
                    exitProcess(10)
                }
            } catch (handlerCrash: Throwable) {
            }
            // Reached only when the screen was throttled or the handler itself threw, since the
            // launch path ends the process first.
            previousHandler?.uncaughtException(thread, throwable)
        }
    }
}
