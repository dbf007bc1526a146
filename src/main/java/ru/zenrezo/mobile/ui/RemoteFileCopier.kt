package ru.zenrezo.mobile.ui

import java.io.File

import ru.zenrezo.mobile.storage.ZediAdbManager

internal class RemoteFileCopier(private val activity: MainActivity) : (String, File) -> Boolean {
    /**
     * Looks up the ZediAdbManager instance on every call instead of holding one.
     */
    override operator fun invoke(remotePath: String, localDst: File): Boolean =
        ZediAdbManager.getInstance(activity)
            .copyRemoteToLocalFile(activity, remotePath, localDst)
}
