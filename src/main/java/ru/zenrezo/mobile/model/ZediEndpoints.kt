/*
 * Central constants for the mobile client: app version strings, base hosts, campaign-tagged web
 * links, manifest and APK locations, package names with their storage paths, server API URLs and
 * default archive URLs. Most values are built by string templates from CDN_BASE, WEB_BASE or
 * SERVER_BASE, so changing a base moves every URL derived from it.
 */
package ru.zenrezo.mobile.model

object ZediEndpoints {
    const val APP_NAME = "ZEDI"
    val APP_VERSION = "1.3.3"
    val APP_VERSION_CODE = 126
    /**
     * Plain val, computed when the object initializes; with APP_VERSION "1.3.3" it is
     * "1.3.3-android".
     */
    val TELEMETRY_APP_VERSION = "$APP_VERSION-android"

    const val CDN_BASE = "https://cdn.example"
    const val WEB_BASE = "https://web.example"
    const val WEB_HEADER_URL = "$WEB_BASE/?utm_source=zedi_mobile&utm_medium=android_app&utm_campaign=top_header"
    const val WEB_NEWS_URL = "$WEB_BASE/news/?utm_source=zedi_mobile&utm_medium=android_app&utm_campaign=news_card"
    /**
     * Inserts the slug into the path and the id into utm_content without encoding, e.g. slug
     * "some-game" and id "some_game" give
     * .../games/some-game/na-android/?...&utm_content=some_game.
     */
    fun gameAndroidGuideUrl(webSlug: String, gameId: String) =
        "$WEB_BASE/games/$webSlug/na-android/?utm_source=zedi_mobile&utm_medium=android_app&utm_campaign=game_card&utm_content=$gameId"
    const val MANIFEST_URL = "$CDN_BASE/manifest.json"
    const val MANIFEST_WEB_FALLBACK_URL = "$WEB_BASE/zedi/manifest.json"

    const val MANIFEST_FALLBACK_URL = "http://203.0.113.10/zedi/manifest.json"

    const val DEFAULT_MOBILE_APK_URL = "$CDN_BASE/ZEDI_Mobile.apk"
    const val FALLBACK_MOBILE_APK_URL = "$WEB_BASE/zedi/ZEDI_Mobile.apk"

    const val ARKNIGHTS_PACKAGE = "com.YoStarEN.Arknights"
    const val WW_PACKAGE = "com.kurogame.wutheringwaves.global"

    /**
     * REL_DISPLAY paths are relative to shared storage, while ABS paths stop at each package's
     * files directory under /storage/emulated/0; the Bundles and Resources subfolders appear only
     * in the display forms.
     */
    const val ARKNIGHTS_FILES_REL_DISPLAY = "Android/data/com.YoStarEN.Arknights/files/Bundles"
    const val ARKNIGHTS_FILES_ABS = "/storage/emulated/0/Android/data/com.YoStarEN.Arknights/files"
    const val WW_FILES_REL_DISPLAY = "Android/data/com.kurogame.wutheringwaves.global/files/UE4Game/Client/Client/Saved/Resources"
    const val WW_FILES_ABS = "/storage/emulated/0/Android/data/com.kurogame.wutheringwaves.global/files"
    /**
     * Equals the tail of WW_FILES_REL_DISPLAY after the files directory.
     */
    const val WW_RESOURCES_REL = "UE4Game/Client/Client/Saved/Resources"

    const val STAGED_USB_DIR = "/storage/emulated/0/Download/ZEDI_Packages"

    const val SERVER_BASE = "http://203.0.113.10/zedi"
    /**
     * Both API URLs derive from SERVER_BASE, so they move together with it.
     */
    const val LOGS_API_URL = "$SERVER_BASE/api/logs"
    const val PING_API_URL = "$SERVER_BASE/api/ping"

    const val WW_VOICE_ZIP_NAME = "wuthering_waves_android_voice_ru.zip"
    const val WW_TEXT_ZIP_NAME = "wuthering_waves_android_text_ru.zip"
    const val AK_TEXT_ZIP_NAME = "arknights_android_text_ru.zip"
    const val AK_VOICE_ZIP_NAME = "arknights_android_voice_ru.zip"

    /**
     * Each default is CDN_BASE, a slash and the matching archive name, so renaming a zip constant
     * also changes its default download URL.
     */
    const val DEFAULT_WW_ANDROID_TEXT_URL = "$CDN_BASE/$WW_TEXT_ZIP_NAME"
    const val DEFAULT_WW_ANDROID_VOICE_URL = "$CDN_BASE/$WW_VOICE_ZIP_NAME"
    const val DEFAULT_AK_ANDROID_TEXT_URL = "$CDN_BASE/$AK_TEXT_ZIP_NAME"
    const val DEFAULT_AK_ANDROID_VOICE_URL = "$CDN_BASE/$AK_VOICE_ZIP_NAME"

    const val BOOSTY_URL = "https://boosty.to/example"

    const val SUPPORT_EMPATHY_TEXT_RU =
        "Мы понимаем, что у вас пошло что-то не так — мы с радостью поможем вам и решим ваши проблемы с запуском. Зайдите в телеграм-чат и напишите нам!"

    const val TG_CHAT_URL: String = ""

    const val TG_CHANNEL_URL: String = ""

    const val DIAGNOSTICS_V1_FALLBACK_URL = "http://203.0.113.10/api/v1/diagnostics"
}
