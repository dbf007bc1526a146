package ru.zenrezo.mobile.storage

import android.content.Context
import java.io.File
import ru.zenrezo.mobile.model.AccessMode

/**
 * Доступ к файлам игры через Беспроводную отладку ([ZediAdbManager]).
 */
class WirelessAdbBackend(
    private val context: Context,
    private val filesAbs: String,
) : BatchStageCapableBackend {
    override val mode: AccessMode = AccessMode.WIRELESS_ADB
    override val targetRootAbsPath: String = filesAbs

    override fun exists(relPath: String): Boolean = throw NotImplementedError("WirelessAdbBackend: issue 3")
    override fun statSize(relPath: String): Long? = throw NotImplementedError("WirelessAdbBackend: issue 3")
    override fun readBytes(relPath: String): ByteArray? = throw NotImplementedError("WirelessAdbBackend: issue 3")
    override fun readHeadUtf8(relPath: String, maxBytes: Int): String? = throw NotImplementedError("WirelessAdbBackend: issue 3")
    override fun writeBytesAtomic(relPath: String, data: ByteArray) = throw NotImplementedError("WirelessAdbBackend: issue 3")
    override fun writeFromLocalFile(localFile: File, relPath: String) = throw NotImplementedError("WirelessAdbBackend: issue 3")
    override fun copyInternal(srcRelPath: String, dstRelPath: String): Boolean = throw NotImplementedError("WirelessAdbBackend: issue 3")
    override fun deletePath(relPath: String) = throw NotImplementedError("WirelessAdbBackend: issue 3")
    override fun createFreshLocalStageDir(prefix: String): File = throw NotImplementedError("WirelessAdbBackend: issue 3")
    override fun stageGameFilesToLocalDir(relPaths: List<String>, localDestDir: File): Map<String, File> =
        throw NotImplementedError("WirelessAdbBackend: issue 3")
    override fun executeBatchPosixScript(scriptBodyLf: String, stageDir: File, timeoutSec: Long) =
        throw NotImplementedError("WirelessAdbBackend: issue 3")
    override fun fastProbeStateAndHeaders(overlayStateRel: String, hotRel: String, persRel: String): FastProbeSnapshot =
        throw NotImplementedError("WirelessAdbBackend: issue 3")
}
