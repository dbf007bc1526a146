/*
 * Holds a mandatory-update dialog together with callbacks that report progress, a version ready to
 * install, or an error.
 */
package ru.zenrezo.mobile.ui

import android.app.Dialog

class MandatoryUpdateModalController(
    val dialog: Dialog,
    val updateProgress: (title: String, percent: Int, detail: String) -> Unit,
    val setReadyToInstall: (version: String) -> Unit,
    val setUpdateError: (message: String) -> Unit,
)
