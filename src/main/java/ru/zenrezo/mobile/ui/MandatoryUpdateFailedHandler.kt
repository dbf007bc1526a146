/*
 * Switches a mandatory-update screen into its failure state. The title turns red-tinted and the
 * detail shows the error cleaned by ZediDialogs.formatCleanUserError with a connectivity hint. The
 * action button becomes a retry for the given remote version, and the support block appears.
 */
package ru.zenrezo.mobile.ui

import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

internal class MandatoryUpdateFailedHandler(
    private val progTitleTv: TextView,
    private val progDetailTv: TextView,
    private val actionBtn: TextView,
    private val remoteVersion: String,
    private val errorSupportWrap: LinearLayout,
) : Function1<String, Unit> {
    override fun invoke(errorRu: String) {
        progTitleTv.setTextColor(Color.parseColor("#FCA5A5"))
        progTitleTv.text = "Не удалось загрузить обновление"
        progDetailTv.text = ZediDialogs.formatCleanUserError(errorRu, "Проверьте интернет или переключите VPN и нажмите кнопку ниже.")
        // Restores the button to enabled at full opacity, undoing the dimmed, disabled state that
        // the progress handler sets.
        actionBtn.isEnabled = true
        actionBtn.alpha = 1f
        actionBtn.text = "Повторить обновление v$remoteVersion"
        errorSupportWrap.visibility = View.VISIBLE
    }
}
