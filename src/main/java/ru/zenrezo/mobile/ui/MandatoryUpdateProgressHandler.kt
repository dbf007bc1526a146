/*
 * Shows download progress on the mandatory-update screen. It hides the error support block, sets
 * the title and detail text, and disables and dims the action button so it cannot be pressed
 * mid-download.
 */
package ru.zenrezo.mobile.ui

import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

internal class MandatoryUpdateProgressHandler(
    private val errorSupportWrap: LinearLayout,
    private val progTitleTv: TextView,
    private val progBar: ProgressBar,
    private val progDetailTv: TextView,
    private val actionBtn: TextView,
) : Function3<String, Int, String, Unit> {
    override fun invoke(titleRu: String, progress: Int, detailRu: String) {
        errorSupportWrap.visibility = View.GONE
        progTitleTv.setTextColor(Color.parseColor("#FDE68A"))
        progTitleTv.text = titleRu
        // Only the bar is clamped to 0..100. The label below uses the raw value, so 120 gives a
        // full bar but "(120%)" on the button.
        progBar.progress = progress.coerceIn(0, 100)
        progDetailTv.text = detailRu
        actionBtn.isEnabled = false
        actionBtn.alpha = 0.65f
        actionBtn.text = "Идёт обновление ($progress%)..."
    }
}
