package ru.zenrezo.mobile.storage

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.UUID
import ru.zenrezo.mobile.model.AccessMode
import ru.zenrezo.mobile.util.ZediLogger

/**
 * Доступ к файлам игры через Беспроводную отладку: каждая операция — shell-команда или
 * копирование через [ZediAdbManager]. Пути относительны [filesAbs]; каталоги staging лежат в
 * общем каталоге [ZediAdbManager.getSharedExternalStageRoot], чтобы shell мог их читать.
 */
class WirelessAdbBackend(
    private val context: Context,
    private val filesAbs: String,
) : BatchStageCapableBackend {

    private val adb: ZediAdbManager get() = ZediAdbManager.getInstance(context)

    override val mode: AccessMode = AccessMode.WIRELESS_ADB

    override val targetRootAbsPath: String = filesAbs.replace('\\', '/').trimEnd('/')

    /** Same rule as LocalDirBackend: leading slashes stripped, any ".." refused. */
    private fun abs(relPath: String): String {
        val clean = relPath.trimStart('/').replace('\\', '/')
        require(!clean.contains("..")) { "Unsafe relative path: $relPath" }
        return if (clean.isEmpty()) targetRootAbsPath else "$targetRootAbsPath/$clean"
    }

    private fun q(s: String): String = ZediAdbManager.shellQuote(s)

    override fun exists(relPath: String): Boolean = adb.remoteExists(context, abs(relPath))

    override fun statSize(relPath: String): Long? = adb.statRemoteSize(context, abs(relPath))

    override fun readBytes(relPath: String): ByteArray? = adb.pullRemoteBytes(context, abs(relPath))

    override fun readHeadUtf8(relPath: String, maxBytes: Int): String? {
        val out = adb.execShell(
            context,
            "if [ -f ${q(abs(relPath))} ]; then echo $HEAD_MARK; head -c $maxBytes ${q(abs(relPath))}; fi",
            timeoutSec = 10L,
        )
        // Nothing printed: the file is missing.
        val at = out.indexOf("$HEAD_MARK\n")
        return if (at < 0) null else out.substring(at + HEAD_MARK.length + 1)
    }

    override fun listChildNames(relPath: String): List<String> {
        val dir = q(abs(relPath))
        val out = adb.execShell(context, "if [ -d $dir ]; then ls -1A $dir; fi", timeoutSec = 15L)
        return out.lines().map { it.trimEnd('\r') }.filter { it.isNotEmpty() }
    }

    override fun writeBytesAtomic(relPath: String, data: ByteArray) =
        adb.pushRemoteBytes(context, abs(relPath), data)

    override fun writeFromLocalFile(localFile: File, relPath: String) =
        adb.pushLocalFileToRemote(context, localFile, abs(relPath))

    override fun copyInternal(srcRelPath: String, dstRelPath: String): Boolean {
        val src = abs(srcRelPath)
        val dst = abs(dstRelPath)
        val out = adb.execShell(
            context,
            "if [ -f ${q(src)} ]; then mkdir -p ${q(dst.substringBeforeLast('/'))} && cp -f ${q(src)} ${q(dst)} && echo ZEDI_COPY_OK; fi",
            timeoutSec = 45L,
        )
        return out.contains("ZEDI_COPY_OK")
    }

    override fun deletePath(relPath: String) {
        adb.execShell(context, "rm -rf ${q(abs(relPath))}", timeoutSec = 45L)
    }

    override fun createFreshLocalStageDir(prefix: String): File {
        val dir = File(adb.getSharedExternalStageRoot(context), prefix + "_" + UUID.randomUUID().toString().take(8))
        if (dir.exists()) dir.deleteRecursively()
        if (!dir.mkdirs()) throw IOException("Не удалось создать временный каталог ${dir.absolutePath}")
        return dir
    }

    override fun stageGameFilesToLocalDir(relPaths: List<String>, localDestDir: File): Map<String, File> {
        localDestDir.mkdirs()
        val out = linkedMapOf<String, File>()
        for (rel in relPaths) {
            val dest = File(localDestDir, rel.trimStart('/'))
            // Missing files are left out of the map.
            if (adb.copyRemoteToLocalFile(context, abs(rel), dest)) {
                out[rel] = dest
            }
        }
        return out
    }

    override fun executeBatchPosixScript(scriptBodyLf: String, stageDir: File, timeoutSec: Long) {
        stageDir.mkdirs()
        // The script lies in the stage folder, which the shell can read.
        val script = File(stageDir, "zedi_batch_" + UUID.randomUUID().toString().take(8) + ".sh")
        try {
            script.writeText(scriptBodyLf, Charsets.UTF_8)
            val out = adb.execShell(context, "sh ${q(script.absolutePath)} 2>&1", timeoutSec = timeoutSec)
            if (!out.contains("ZEDI_BATCH_APPLY_OK")) {
                val tail = out.trim().takeLast(400)
                ZediLogger.warn("ADB batch script failed: $tail")
                throw IOException("Пакетная операция через Беспроводную отладку не завершилась: ${tail.ifBlank { "нет вывода" }}")
            }
        } finally {
            if (script.exists()) script.delete()
        }
    }

    override fun fastProbeStateAndHeaders(overlayStateRel: String, hotRel: String, persRel: String): FastProbeSnapshot {
        val state = q(abs(overlayStateRel))
        val hot = q(abs(hotRel))
        val pers = q(abs(persRel))
        // One shell call: the state JSON between markers (only when the file exists), the index
        // head, then the persistent list's size (-1 when missing).
        val cmd = buildString {
            append("if [ -f $state ]; then echo $STATE_BEGIN; cat $state; echo; echo $STATE_END; fi; ")
            append("echo $HOT_BEGIN; if [ -f $hot ]; then head -c $HOT_HEAD_BYTES $hot; fi; echo; echo $HOT_END; ")
            append("if [ -f $pers ]; then echo $PERS_SIZE\$(stat -c '%s' $pers); else echo ${PERS_SIZE}-1; fi")
        }
        val out = adb.execShell(context, cmd, timeoutSec = 15L)
        val stateJson = between(out, STATE_BEGIN, STATE_END)?.trim()
        val hotHead = between(out, HOT_BEGIN, HOT_END) ?: ""
        val persSize = out.lineSequence().firstOrNull { it.startsWith(PERS_SIZE) }
            ?.removePrefix(PERS_SIZE)?.trim()?.toLongOrNull() ?: -1L
        return FastProbeSnapshot(stateJson, hotHead, persSize)
    }

    private fun between(text: String, begin: String, end: String): String? {
        val a = text.indexOf("$begin\n")
        if (a < 0) return null
        val from = a + begin.length + 1
        val b = text.indexOf("\n$end", from)
        return if (b < 0) null else text.substring(from, b)
    }

    private companion object {
        const val HEAD_MARK = "ZEDI_HEAD"
        const val STATE_BEGIN = "ZEDI_STATE_BEGIN"
        const val STATE_END = "ZEDI_STATE_END"
        const val HOT_BEGIN = "ZEDI_HOT_BEGIN"
        const val HOT_END = "ZEDI_HOT_END"
        const val PERS_SIZE = "ZEDI_PERS_SIZE="
        const val HOT_HEAD_BYTES = 256
    }
}
