/*
 * Checks, on a background thread, whether installed game mods still hold and restores them. Each
 * of the two game blocks resolves a storage backend through GameDataAccessor, hands it to that
 * game's patch engine and logs the counts the engine returns. The blocks share no state, and a
 * failure in the first does not stop the second. The companion object enqueues and cancels the job
 * under a single unique work name, so both calls act on the same scheduled instance.
 */
package ru.zenrezo.mobile.service

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.zenrezo.mobile.patch.PatchEngine
import ru.zenrezo.mobile.patch.WutheringWavesPatchEngine
import ru.zenrezo.mobile.storage.GameDataAccessor
import ru.zenrezo.mobile.util.ZediLogger
import ru.zenrezo.mobile.util.ZediPrefs

/**
 * Периодическая фоновая задача: раз в 6 часов проверяет установленные моды.
 * Работает только если пользователь включил «автоматически удерживать мод»
 * ([ZediPrefs.isAutoKeepEnabled]). Для каждой игры нужны согласие
 * ([ZediPrefs.isConsentGranted]) и установленный мод ([ZediPrefs.isModInstalledCached]):
 *  - Arknights — [PatchEngine.fastVerifyAndReapplyIfNeeded];
 *  - Wuthering Waves — [WutheringWavesPatchEngine.fastVerifyAndMigrateIfNeeded].
 * Ошибки проверки только логируются, задача всегда завершается успешно.
 */
class ZediUpdateGuardWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    /**
     * withContext(Dispatchers.IO) moves the blocking prefs, storage and patch calls onto the IO
     * pool, and the block's last expression becomes the returned Result.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // Returning success ends this run without a backoff retry, and the next period still
        // fires.
        if (!ZediPrefs.isAutoKeepEnabled(applicationContext)) return@withContext Result.success()

        // Arknights guard.
        if (ZediPrefs.isConsentGranted(applicationContext, "arknights") &&
            ZediPrefs.isModInstalledCached(applicationContext, "arknights")) {
            try {
                // A null backend skips the game without writing any log line.
                val backend = GameDataAccessor.resolveBackend(
                    applicationContext, true, "arknights"
                )
                if (backend != null) {
                    val result = PatchEngine.fastVerifyAndReapplyIfNeeded(backend, true)
                    // If three bundles were re-merged and one was skipped, this logs "re-merged 3
                    // … (skipped upstream-changed: 1)". A count of zero logs nothing, even when
                    // bundles were skipped.
                    if (result.reappliedBundlesCount > 0) {
                        ZediLogger.info(
                            "WorkManager UpdateGuard re-merged ${result.reappliedBundlesCount} Arknights bundles " +
                                "(skipped upstream-changed: ${result.skippedUpstreamChangedCount})"
                        )
                    }
                }
            } catch (e: Throwable) {
                // Only the exception message is logged, so the stack trace is not kept.
                ZediLogger.warn("WorkManager UpdateGuard Arknights check skipped: ${e.message}")
            }
        }

        // Wuthering Waves migrate guard.
        if (ZediPrefs.isConsentGranted(applicationContext, "wuthering_waves") &&
            ZediPrefs.isModInstalledCached(applicationContext, "wuthering_waves")) {
            // This block runs whatever happened in the Arknights block above.
            try {
                val backend = GameDataAccessor.resolveBackend(
                    applicationContext, true, "wuthering_waves"
                )
                if (backend != null) {
                    val result = WutheringWavesPatchEngine.fastVerifyAndMigrateIfNeeded(backend, true)
                    // Here reappliedBundlesCount counts migrated modules, and the log names the
                    // version they moved to.
                    if (result.reappliedBundlesCount > 0) {
                        ZediLogger.info(
                            "WorkManager UpdateGuard migrated ${result.reappliedBundlesCount} Wuthering Waves modules to v${result.activeVersionId}"
                        )
                    }
                }
            } catch (e: Throwable) {
                ZediLogger.warn("WorkManager UpdateGuard Wuthering Waves check skipped: ${e.message}")
            }
        }

        Result.success()
    }

    companion object {
        /**
         * This name is the uniqueness key, and it must match between schedulePeriodic and cancel.
         */
        private const val WORK_NAME = "zedi_arknights_update_guard"

        /**
         * Запланировать периодический запуск (если ещё не запланирован). Безопасно
         * звать повторно — WorkManager сам dedup'ит по имени (политика KEEP).
         */
        fun schedulePeriodic(context: Context) {
            // No constraints are set, so runs do not wait for network or charging.
            val request = PeriodicWorkRequest.Builder(ZediUpdateGuardWorker::class.java, 6L, TimeUnit.HOURS)
                .build()
            WorkManager.getInstance(context.applicationContext)
                .enqueueUniquePeriodicWork(
                    WORK_NAME,
                    ExistingPeriodicWorkPolicy.KEEP,
                    request
                )
        }

        /**
         * After a cancel, a later schedulePeriodic call enqueues the job again.
         */
        fun cancel(context: Context) {
            WorkManager.getInstance(context.applicationContext)
                .cancelUniqueWork(WORK_NAME)
        }
    }
}
