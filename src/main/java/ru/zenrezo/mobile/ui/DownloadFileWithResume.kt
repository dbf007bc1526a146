package ru.zenrezo.mobile.ui

import java.io.File

import ru.zenrezo.mobile.net.DownloadProgress
import ru.zenrezo.mobile.net.ZediNetworkClient

internal class DownloadFileWithResume(private val activity: MainActivity) :
    (String, File, String, (DownloadProgress) -> Unit) -> File {
    override operator fun invoke(
        url: String,
        dst: File,
        sha: String,
        progCb: (DownloadProgress) -> Unit,
    ): File = ZediNetworkClient.downloadWithResume(url, dst, sha, activity::cancelDownloadRequested, progCb)
}
