/*
 * Refreshes a pairing dialog's live discovery banner from the discovered ports and Wi-Fi address,
 * and prefills the two port fields. The views arrive through Ref.ObjectRef holders, so they may be
 * filled in after this updater is built, and any still null is skipped by the safe calls. Once
 * finished is true while the dialog is showing, it only dismisses the dialog.
 */
package ru.zenrezo.mobile.ui

import android.app.Dialog
import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class DiscoveryBannerUpdater(
    private val dlg: Dialog,
    private val liveDiscoveryBannerTv: Ref.ObjectRef<TextView?>,
    private val pairingPortEditRef: Ref.ObjectRef<EditText?>,
    private val connectPortEditRef: Ref.ObjectRef<EditText?>,
    private val reconnectSectionRef: Ref.ObjectRef<LinearLayout?>,
) : Function5<Int, Int, String, Boolean, Boolean, Unit> {
    override fun invoke(codePort: Int, mainPort: Int, wifiIp: String, finished: Boolean, showReconnect: Boolean) {
        // When finished is true but the dialog is no longer showing, execution falls through and
        // the banner is still updated.
        if (finished && dlg.isShowing) {
            dlg.dismiss()
            return
        }
        // The loopback address is treated like a blank one and shows the auto-search text instead.
        val ipLine = if (wifiIp.isNotBlank() && wifiIp != "127.0.0.1") "Wi-Fi IP: $wifiIp" else "Автопоиск Wi-Fi отладки"
        val portLine = if (mainPort > 0) "Основной порт: $mainPort ✓" else "Основной порт: ожидание..."
        val codeLine = if (codePort > 0) "Окно кода: $codePort ✓" else "Окно кода: не открыто"
        liveDiscoveryBannerTv.element?.text = "$ipLine  •  $portLine\n$codeLine"
        liveDiscoveryBannerTv.element?.setTextColor(
            Color.parseColor(if (codePort > 0 || mainPort > 0) "#7DD3FC" else "#94A3B8"),
        )
        // Don't overwrite a port field the user is currently editing
        if (codePort > 0 && pairingPortEditRef.element?.hasFocus() != true) {
            pairingPortEditRef.element?.setText(codePort.toString())
        }
        // A port of 0 or less never clears a field, so an earlier value stays in place.
        if (mainPort > 0 && connectPortEditRef.element?.hasFocus() != true) {
            connectPortEditRef.element?.setText(mainPort.toString())
        }
        // This section is only ever made visible here, never hidden again.
        if (showReconnect || mainPort > 0) {
            reconnectSectionRef.element?.visibility = View.VISIBLE
        }
    }
}
