package ru.zenrezo.mobile.patch

import java.io.File

/**
 * Orders file and meta pairs by the meta's loadPriority, lowest first.
 */
internal class WwZipLoadPriorityComparator<T> : Comparator<Pair<File, WutheringWavesPatchEngine.WwZipMeta>> {
    override fun compare(
        a: Pair<File, WutheringWavesPatchEngine.WwZipMeta>,
        b: Pair<File, WutheringWavesPatchEngine.WwZipMeta>,
    ): Int = compareValues(a.second.loadPriority, b.second.loadPriority)
}
