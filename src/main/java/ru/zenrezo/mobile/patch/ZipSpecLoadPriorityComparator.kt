package ru.zenrezo.mobile.patch

/**
 * Prepared zip specs sort by loadPriority ascending, smallest value first.
 */
private class ZipSpecLoadPriorityComparator<T> : Comparator<PatchEngine.PreparedZipSpec> {
    override fun compare(
        a: PatchEngine.PreparedZipSpec,
        b: PatchEngine.PreparedZipSpec,
    ): Int = compareValues(a.loadPriority, b.loadPriority)
}
