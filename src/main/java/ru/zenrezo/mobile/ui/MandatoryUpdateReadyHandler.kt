/*
 * Puts the mandatory-update screen into its downloaded state. The bar fills, the user is asked to
 * confirm installation in the system window, and the button is re-enabled as an install action for
 * the given version.
 */
package ru.zenrezo.mobile.ui

import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

internal class MandatoryUpdateReadyHandler(
    private val errorSupportWrap: LinearLayout,
    private val progTitleTv: TextView,
    private val progBar: ProgressBar,
    private val progDetailTv: TextView,
    private val actionBtn: TextView,
) : Function1<String, Unit> {
    override fun invoke(remVer: String) {
        // Hides any support block left visible by an earlier failed attempt.
        errorSupportWrap.visibility = View.GONE
        progTitleTv.setTextColor(Color.parseColor("#34D399"))
        progTitleTv.text = "Обновление v$remVer загружено ✓"
        progBar.progress = 100
        progDetailTv.text = "Подтвердите установку новой версии в системном окне Android"
        actionBtn.isEnabled = true
        actionBtn.alpha = 1f
        actionBtn.text = "Установить обновление v$remVer"
    }
}
