package ru.zenrezo.mobile.patch

import ru.zenrezo.mobile.model.OverlayBundleRecord

/**
 * Sorts records so the lowest loadPriority comes first; ties compare equal.
 */
private class InstallStandardLoadPriorityComparator<T> : Comparator<OverlayBundleRecord> {
    override fun compare(
        a: OverlayBundleRecord,
        b: OverlayBundleRecord,
    ): Int = compareValues(a.loadPriority, b.loadPriority)
}
