/*
 * Closes the given dialog each time it is invoked, taking no arguments.
 */
package ru.zenrezo.mobile.ui

import android.app.Dialog

internal class ErrorSupportDismissAction(
    private val dlg: Dialog,
) : Function0<Unit> {
    override fun invoke() {
        dlg.dismiss()
    }
}
