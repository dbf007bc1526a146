/*
 * Holds one immutable snapshot of remote release data: the launcher's update fields plus, per
 * game, a version, a summary and optional text and voice package specs. Any constructor argument
 * not passed takes its default. The three lookup methods route a game id to the matching fields.
 */
package ru.zenrezo.mobile.model

data class RemoteManifestSnapshot(
    val launcherVersion: String = ZediEndpoints.APP_VERSION,
    val launcherVersionCode: Int = ZediEndpoints.APP_VERSION_CODE,
    val launcherUrl: String = "https://launcher.example/Mobile.apk",
    val launcherSha256: String = "",
    val launcherSizeBytes: Long = 0,
    val arknightsVersion: String = "0.42",
    val arknightsSummary: String = "",
    val androidTextPkg: RemotePkgSpec? = null,
    val androidVoicePkg: RemotePkgSpec? = null,
    val wutheringWavesVersion: String = "1.1",
    val wutheringWavesSummary: String = "",
    val wwAndroidTextPkg: RemotePkgSpec? = null,
    val wwAndroidVoicePkg: RemotePkgSpec? = null,
    val unlockedMobileGames: Set<String> = setOf("arknights", "wuthering_waves"),
) {
    /**
     * Only the exact id "wuthering_waves" selects its fields; any other id, unknown ones included,
     * falls back to the Arknights values.
     */
    fun gameVersion(gameId: String): String =
        if (gameId == "wuthering_waves") wutheringWavesVersion else arknightsVersion

    /**
     * Routes the game id the same way as gameVersion; the result is null when no package is set
     * for that game.
     */
    fun textPkgFor(gameId: String): RemotePkgSpec? =
        if (gameId == "wuthering_waves") wwAndroidTextPkg else androidTextPkg

    fun voicePkgFor(gameId: String): RemotePkgSpec? =
        if (gameId == "wuthering_waves") wwAndroidVoicePkg else androidVoicePkg
}
