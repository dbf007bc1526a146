package ru.zenrezo.mobile.patch

import ru.zenrezo.mobile.model.OverlayBundleRecord

/**
 * Ascending loadPriority order: a record with smaller priority sorts earlier.
 */
private class InstallBatchedLoadPriorityComparator<T> : Comparator<OverlayBundleRecord> {
    override fun compare(
        a: OverlayBundleRecord,
        b: OverlayBundleRecord,
    ): Int = compareValues(a.loadPriority, b.loadPriority)
}
