/*
 * Keeps the latest 600 formatted log lines in an in-memory ring and, once init has bound a file in
 * the app's private files directory, also appends each line to that file. info, warn and error all
 * go through the synchronized append, which adds a timestamp and level; error first squeezes the
 * throwable's trace into a single line. Lines written before init reach only the ring.
 * readRecentLogs prefers the file text and falls back to the ring.
 */
package ru.zenrezo.mobile.util

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ZediLogger {
    private const val MAX_LINES = 600
    private const val MAX_LOG_BYTES = 180_000
    private val ring = ArrayDeque<String>(MAX_LINES)
    private var logFile: File? = null
    private val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    @Synchronized
    fun init(context: Context) {
        if (logFile != null) return
        val f = File(context.filesDir, "zedi_mobile.log")
        logFile = f
        // Trimming starts only past twice the limit and counts characters when cutting: a
        // 360,001-byte file keeps its last 180,000 characters, while a 300,000-byte file is left
        // as is.
        if (f.length() > (MAX_LOG_BYTES * 2)) runCatching {
            val tail = f.readText().takeLast(MAX_LOG_BYTES)
            f.writeText(tail)
        }
    }

    fun info(msg: String) = append("INFO", msg)
    fun warn(msg: String) = append("WARN", msg)

    fun error(msg: String, err: Throwable? = null) {
        val line = if (err == null) msg else {
            // Keeps the first 12 non-blank trimmed trace lines, joined by " <- ".
            val stackShort = err.stackTraceToString()
                .lineSequence()
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .take(12)
                .joinToString(" <- ")
            "$msg | ${err.javaClass.simpleName}: ${err.message} | $stackShort"
        }
        append("ERROR", line)
    }

    @Synchronized
    private fun append(level: String, msg: String) {
        val line = "${fmt.format(Date())} [$level] $msg"
        // Drops the oldest line first, so the ring never holds more than MAX_LINES.
        if (ring.size >= MAX_LINES) ring.removeFirst()
        ring.addLast(line)
        runCatching { logFile?.appendText("$line\n") }
    }

    @Synchronized
    fun readRecentLogs(maxChars: Int = 120_000): String {
        val fileText = runCatching { logFile?.takeIf { it.isFile }?.readText().orEmpty() }.getOrDefault("")
        val base = if (fileText.isNotBlank()) fileText else ring.joinToString("\n")
        return if (base.length > maxChars) base.takeLast(maxChars) else base
    }
}
