package ru.zenrezo.mobile.ui

internal class CancelDownloadFlag(private val activity: MainActivity) : () -> Boolean {
    /**
     * Reads the flag on each call rather than capturing it at construction.
     */
    override operator fun invoke(): Boolean = activity.cancelDownloadRequested
}
