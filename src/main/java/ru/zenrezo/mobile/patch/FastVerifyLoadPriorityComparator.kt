package ru.zenrezo.mobile.patch

import ru.zenrezo.mobile.model.OverlayBundleRecord

/**
 * Orders records by loadPriority ascending; equal priorities compare as zero.
 */
private class FastVerifyLoadPriorityComparator<T> : Comparator<OverlayBundleRecord> {
    override fun compare(
        a: OverlayBundleRecord,
        b: OverlayBundleRecord,
    ): Int = compareValues(a.loadPriority, b.loadPriority)
}
