/*
 * Shows the outcome of a pairing attempt in the live status line, checking three cases in order.
 * On connected, the dialog is dismissed. On reconnectable, the reconnect box is revealed and its
 * port field focused. Otherwise the message is shown in red with the error support block.
 */
package ru.zenrezo.mobile.ui

import android.app.Dialog
import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

internal class PairNowStatusHandler(
    private val liveStatusTv: TextView,
    private val setupErrorSupportWrap: LinearLayout,
    private val dlg: Dialog,
    private val reconnectBox: LinearLayout,
    private val connectPortEdit: EditText,
) : Function3<String, Boolean, Boolean, Unit> {
    override fun invoke(msg: String, reconnectable: Boolean, connected: Boolean) {
        liveStatusTv.visibility = View.VISIBLE
        // Connected is checked first, so it wins when both flags are true.
        if (connected) {
            setupErrorSupportWrap.visibility = View.GONE
            liveStatusTv.setTextColor(Color.parseColor("#10B981"))
            liveStatusTv.text = msg
            dlg.dismiss()
        } else if (reconnectable) {
            setupErrorSupportWrap.visibility = View.GONE
            liveStatusTv.setTextColor(Color.parseColor("#38BDF8"))
            liveStatusTv.text = msg
            reconnectBox.visibility = View.VISIBLE
            connectPortEdit.requestFocus()
        } else {
            liveStatusTv.setTextColor(Color.parseColor("#EF4444"))
            liveStatusTv.text = msg
            setupErrorSupportWrap.visibility = View.VISIBLE
        }
    }
}
