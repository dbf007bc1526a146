package ru.zenrezo.mobile.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.shadows.ShadowLooper

/** The TextViews under [v] (buttons and edit fields included), depth first. */
internal fun views(v: View): List<TextView> = when (v) {
    is TextView -> listOf(v)
    is ViewGroup -> (0 until v.childCount).flatMap { views(v.getChildAt(it)) }
    else -> emptyList()
}

/** Runs the main looper until [cond] holds: the screen's work runs on Dispatchers.IO. */
internal fun await(what: String, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(40)
        ShadowLooper.idleMainLooper()
    }
}
