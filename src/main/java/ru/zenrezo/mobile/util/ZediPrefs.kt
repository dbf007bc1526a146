/*
 * Wraps one private SharedPreferences store holding device identity, consent, install mode,
 * storage-access tree URIs, the adb endpoint, cached mod state per game and crash-screen
 * bookkeeping. Arknights keeps unsuffixed or "ak"-prefixed keys, while other games get their id as
 * a suffix or prefix. Writes use apply, except the two crash-related writers, which use commit.
 */
package ru.zenrezo.mobile.util

import android.content.Context
import android.os.Build
import android.provider.Settings
import ru.zenrezo.mobile.model.InstallMode
import java.security.MessageDigest
import java.util.UUID

object ZediPrefs {
    private const val PREFS_NAME = "zedi_mobile_prefs"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** `arknights` → `ak`, остальные как есть. */
    private fun gamePrefix(gameId: String): String = if (gameId == "arknights") "ak" else gameId

    /**
     * The id is built once and then cached. It is "AND-" plus the first 12 hex digits of a
     * SHA-256, uppercased, so always 16 characters. The hash input is the ANDROID_ID plus board
     * and model when the id has at least 8 characters, and otherwise a random UUID. In that second
     * case, clearing the prefs produces a different id.
     */
    fun getHwid(ctx: Context): String {
        val sp = prefs(ctx)
        sp.getString("hwid", null)?.takeIf { it.isNotBlank() }?.let { return it }
        val androidId = runCatching {
            Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        }.getOrDefault("")
        val seed = if (androidId.length >= 8) {
            "zedi-android-$androidId-${Build.BOARD}-${Build.MODEL}"
        } else {
            "zedi-android-${UUID.randomUUID()}"
        }
        val digest = MessageDigest.getInstance("SHA-256").digest(seed.toByteArray(Charsets.UTF_8))
        val hashHex = digest.joinToString("") { "%02x".format(it) }.take(12).uppercase()
        val hwid = "AND-$hashHex"
        sp.edit().putString("hwid", hwid).apply()
        return hwid
    }

    /**
     * If the model already starts with the capitalized manufacturer, the manufacturer is not
     * repeated. For example, "xiaomi" with model "Xiaomi 13" gives "Xiaomi 13 (Android
     * <release>)", while "google" with "Pixel 7" gives "Google Pixel 7 (Android <release>)".
     */
    fun getClientAlias(): String {
        val manufacturer = Build.MANUFACTURER.orEmpty().trim().replaceFirstChar { ch ->
            ch.uppercase()
        }
        val model = (Build.MODEL ?: "Android").trim()
        val deviceName = if (model.startsWith(manufacturer, ignoreCase = true) || manufacturer.isEmpty()) {
            model
        } else {
            "$manufacturer $model"
        }
        return "$deviceName (Android ${Build.VERSION.RELEASE})"
    }

    fun isConsentGranted(ctx: Context, gameId: String = "arknights"): Boolean {
        val key = if (gameId == "arknights") "consent_arknights_v1" else "consent_${gameId}_v1"
        // The arknights key counts for every game, so consent given through any game makes this
        // true for all games.
        return prefs(ctx).getBoolean(key, false) || prefs(ctx).getBoolean("consent_arknights_v1", false)
    }

    /**
     * Every call also overwrites the arknights key and the auto-keep flag, and stamps the time in
     * epoch seconds.
     */
    fun setConsentGranted(ctx: Context, granted: Boolean, autoKeep: Boolean, gameId: String = "arknights") {
        val key = if (gameId == "arknights") "consent_arknights_v1" else "consent_${gameId}_v1"
        prefs(ctx).edit()
            .putBoolean(key, granted)
            .putBoolean("consent_arknights_v1", granted)
            .putBoolean("auto_keep_after_updates", autoKeep)
            .putLong("consent_ts", System.currentTimeMillis() / 1000L)
            .apply()
    }

    /**
     * Returns true until a value is stored.
     */
    fun isAutoKeepEnabled(ctx: Context): Boolean =
        prefs(ctx).getBoolean("auto_keep_after_updates", true)

    fun setAutoKeepEnabled(ctx: Context, enabled: Boolean) {
        prefs(ctx).edit().putBoolean("auto_keep_after_updates", enabled).apply()
    }

    fun getInstallMode(ctx: Context, gameId: String = "arknights"): InstallMode {
        val key = if (gameId == "arknights") "install_mode" else "install_mode_$gameId"
        // A missing key defaults to FULL's wire name before decoding.
        val raw = prefs(ctx).getString(key, InstallMode.FULL.wireName)
        return InstallMode.fromWire(raw)
    }

    fun setInstallMode(ctx: Context, mode: InstallMode, gameId: String = "arknights") {
        val key = if (gameId == "arknights") "install_mode" else "install_mode_$gameId"
        prefs(ctx).edit().putString(key, mode.wireName).apply()
    }

    fun getSafTreeUri(ctx: Context, gameId: String = "arknights"): String? {
        val key = if (gameId == "arknights") "saf_tree_uri" else "saf_tree_uri_$gameId"
        return prefs(ctx).getString(key, null)
    }

    /**
     * Passing null removes the key, because SharedPreferences treats a null string that way.
     */
    fun setSafTreeUri(ctx: Context, uriStr: String?, gameId: String = "arknights") {
        val key = if (gameId == "arknights") "saf_tree_uri" else "saf_tree_uri_$gameId"
        prefs(ctx).edit().putString(key, uriStr).apply()
    }

    fun isAdbPaired(ctx: Context): Boolean = prefs(ctx).getBoolean("adb_paired", false)

    fun setAdbPaired(ctx: Context, paired: Boolean) {
        prefs(ctx).edit().putBoolean("adb_paired", paired).apply()
    }

    fun getLastAdbHost(ctx: Context): String =
        prefs(ctx).getString("adb_host", "127.0.0.1") ?: "127.0.0.1"

    /**
     * Returns 0 when no endpoint has been saved.
     */
    fun getLastAdbConnectPort(ctx: Context): Int =
        prefs(ctx).getInt("adb_connect_port", 0)

    fun saveLastAdbEndpoint(ctx: Context, host: String, connectPort: Int) {
        prefs(ctx).edit()
            .putString("adb_host", host)
            .putInt("adb_connect_port", connectPort)
            .apply()
    }

    /**
     * All keys share the game prefix, for example "ak_installed". When the mod is not installed,
     * both hashes are reset to "". When it is installed, a null hash leaves the previously stored
     * value untouched.
     */
    fun saveCachedModState(
        ctx: Context,
        installed: Boolean,
        modVersion: String,
        voicesCount: Int,
        packsCsv: String,
        textSha256: String? = null,
        voiceSha256: String? = null,
        gameId: String = "arknights",
    ) {
        val prefix = gamePrefix(gameId)
        val ed = prefs(ctx).edit()
            .putBoolean("${prefix}_installed", installed)
            .putString("${prefix}_mod_version", modVersion)
            .putInt("${prefix}_voices_count", voicesCount)
            .putString("${prefix}_packs_csv", packsCsv)
        if (!installed) {
            ed.putString("${prefix}_text_sha256", "")
            ed.putString("${prefix}_voice_sha256", "")
        } else {
            if (textSha256 != null) ed.putString("${prefix}_text_sha256", textSha256)
            if (voiceSha256 != null) ed.putString("${prefix}_voice_sha256", voiceSha256)
        }
        ed.apply()
    }

    /**
     * The cached readers default to not installed, "none", 0 and "" when nothing is stored.
     */
    fun isModInstalledCached(ctx: Context, gameId: String): Boolean =
        prefs(ctx).getBoolean("${gamePrefix(gameId)}_installed", false)

    fun getModVersionCached(ctx: Context, gameId: String): String =
        prefs(ctx).getString("${gamePrefix(gameId)}_mod_version", "none") ?: "none"

    fun getVoicesCountCached(ctx: Context, gameId: String): Int =
        prefs(ctx).getInt("${gamePrefix(gameId)}_voices_count", 0)

    fun getPacksCsvCached(ctx: Context, gameId: String): String =
        prefs(ctx).getString("${gamePrefix(gameId)}_packs_csv", "") ?: ""

    fun getInstalledTextSha(ctx: Context, gameId: String): String =
        prefs(ctx).getString("${gamePrefix(gameId)}_text_sha256", "") ?: ""

    fun getInstalledVoiceSha(ctx: Context, gameId: String): String =
        prefs(ctx).getString("${gamePrefix(gameId)}_voice_sha256", "") ?: ""

    // Direct aliases for arknights
    fun isAkInstalledCached(ctx: Context) = isModInstalledCached(ctx, "arknights")
    fun getAkModVersionCached(ctx: Context) = getModVersionCached(ctx, "arknights")
    fun getAkVoicesCountCached(ctx: Context) = getVoicesCountCached(ctx, "arknights")
    fun getAkPacksCsvCached(ctx: Context) = getPacksCsvCached(ctx, "arknights")
    fun getInstalledAkTextSha(ctx: Context) = getInstalledTextSha(ctx, "arknights")
    fun getInstalledAkVoiceSha(ctx: Context) = getInstalledVoiceSha(ctx, "arknights")

    /**
     * The summary is cut to 500 characters. commit writes to disk before returning, so the value
     * is stored even if the process ends right away.
     */
    fun savePendingCrashSummary(ctx: Context, summary: String) {
        prefs(ctx).edit()
            .putString("pending_crash_summary", summary.take(500))
            .putLong("pending_crash_ts_ms", System.currentTimeMillis())
            .commit()
    }

    /**
     * A stored summary is returned once and then removed. A blank stored value returns null and
     * stays in place.
     */
    fun consumePendingCrashSummary(ctx: Context): String? {
        val sp = prefs(ctx)
        val value = sp.getString("pending_crash_summary", null)
        if (!value.isNullOrBlank()) {
            sp.edit().remove("pending_crash_summary").apply()
            return value
        }
        return null
    }

    /** Wall-clock, когда последний раз запускали экран краша. */
    fun getLastCrashScreenEpochMs(ctx: Context): Long =
        prefs(ctx).getLong("last_crash_screen_ts_ms", 0L)

    /**
     * Uses commit for the same synchronous write as the crash summary.
     */
    fun markCrashScreenLaunchedNow(ctx: Context) {
        prefs(ctx).edit()
            .putLong("last_crash_screen_ts_ms", System.currentTimeMillis())
            .commit()
    }
}
