package ru.zenrezo.mobile.patch

import ru.zenrezo.mobile.model.OverlayBundleRecord

/**
 * Ascending by loadPriority, so lower values come first in sorted lists.
 */
private class FastReapplyBatchedLoadPriorityComparator<T> : Comparator<OverlayBundleRecord> {
    override fun compare(
        a: OverlayBundleRecord,
        b: OverlayBundleRecord,
    ): Int = compareValues(a.loadPriority, b.loadPriority)
}
