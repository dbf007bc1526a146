package ru.zenrezo.mobile.ui

import android.app.Dialog

/**
 * Holds the access setup dialog with the function that refreshes it while it stays open. The
 * function takes pairingPort, connectPort, wifiIp, connected, paired.
 */
class AccessSetupDialogController(
    val dialog: Dialog,
    val update: (pairingPort: Int, connectPort: Int, wifiIp: String, connected: Boolean, paired: Boolean) -> Unit,
)
