/*
 * Holds the result of checking the local text and voice seeds, and answers whether those seeds are
 * enough for an install mode without network access.
 */
package ru.zenrezo.mobile.net

import ru.zenrezo.mobile.model.InstallMode

/** Результат локальной проверки сидов: наличие, размер, хэши и совпадение с удалёнными версиями. */
data class SeedInspectionSummary(
    val hasTextSeed: Boolean,
    val hasVoiceSeed: Boolean,
    val totalSeedBytes: Long,
    val textSeedSha256: String,
    val voiceSeedSha256: String,
    val textMatchesRemote: Boolean?,
    val voiceMatchesRemote: Boolean?,
) {
    val hasAnySeed: Boolean
        get() = hasTextSeed || hasVoiceSeed

    fun coversModeWithoutNetwork(mode: InstallMode): Boolean {
        val needsText = mode == InstallMode.FULL || mode == InstallMode.TEXT_ONLY
        val needsVoice = mode == InstallMode.FULL || mode == InstallMode.VOICE_ONLY
        // A null match result is accepted, so only a missing seed or one known to differ from
        // remote blocks the mode; for example, TEXT_ONLY with no text seed returns false.
        if (needsText && (!hasTextSeed || textMatchesRemote == false)) return false
        if (needsVoice && (!hasVoiceSeed || voiceMatchesRemote == false)) return false
        return true
    }

    val hasAnyOutdatedSeedAgainstRemote: Boolean
        get() = textMatchesRemote == false || voiceMatchesRemote == false
}
