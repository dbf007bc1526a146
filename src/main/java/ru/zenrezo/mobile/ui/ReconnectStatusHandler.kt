/*
 * Reports a reconnect result. On success, the message turns green, the support block is hidden and
 * the dialog closes. On failure, the message turns red, the support block appears and the dialog
 * stays open.
 */
package ru.zenrezo.mobile.ui

import android.app.Dialog
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

internal class ReconnectStatusHandler(
    private val liveStatusTv: TextView,
    private val setupErrorSupportWrap: LinearLayout,
    private val dlg: Dialog,
) : Function2<String, Boolean, Unit> {
    override fun invoke(msg: String, ok: Boolean) {
        liveStatusTv.setTextColor(Color.parseColor(if (ok) "#10B981" else "#EF4444"))
        liveStatusTv.text = msg
        if (ok) {
            setupErrorSupportWrap.visibility = View.GONE
            dlg.dismiss()
        } else {
            setupErrorSupportWrap.visibility = View.VISIBLE
        }
    }
}
