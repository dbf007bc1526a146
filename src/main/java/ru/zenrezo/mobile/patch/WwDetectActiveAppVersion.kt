package ru.zenrezo.mobile.patch

/**
 * Wraps compareVersionsDesc as a function value usable for sorting version strings.
 */
internal object WwDetectActiveAppVersion : (String, String) -> Int {
    override fun invoke(
        a: String,
        b: String,
    ): Int = WutheringWavesPatchEngine.compareVersionsDesc(a, b)
}
