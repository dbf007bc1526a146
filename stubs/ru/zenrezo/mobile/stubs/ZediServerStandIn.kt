// Stand-in for the ZEDI server (manifest, package and launcher APK downloads, telemetry ping,
// diagnostics upload). A JDK HttpServer on the loopback address that serves what its folder holds:
// manifest.json under every path that ends in it, built on each request from the real files there
// (SHA-256 and sizes computed, versions, voice counts and summaries read from each pack's
// zedi_android_patch_meta.json); package zips and the APK by file name with Range resume, 404 for
// what is missing; POST /…/api/ping, /…/api/logs and /…/api/v1/diagnostics store each JSON body
// under received/ and answer, for diagnostics, a new report id.
package ru.zenrezo.mobile.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipFile
import org.json.JSONObject

/**
 * Folder layout (flat): pack zips in `<root>` (each with `zedi_android_patch_meta.json`, whose
 * `game_id` and `pack_type` place it in the manifest), the launcher as an `.apk` there. Bodies taken
 * are written to `<root>/received/ping|logs|diagnostics/<n or report id>.json`.
 * [launcherVersion]/[launcherVersionCode] describe the APK (an APK's version cannot be read without
 * parsing its binary manifest); without them the manifest gives only its url, size and hash.
 */
class ZediServerStandIn(
    val root: File,
    private val launcherVersion: String? = null,
    private val launcherVersionCode: Int = 0,
) : Closeable {

    /** One line per request: method, path with query, Range header as sent, status answered. */
    data class ServedRequest(val method: String, val target: String, val range: String?, val status: Int)

    private val server: HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    private val counter = AtomicInteger()
    val receivedDir = File(root, "received")
    val requests: MutableList<ServedRequest> = Collections.synchronizedList(ArrayList())

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    init {
        server.executor = executor
        server.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Throwable) {
                runCatching { respond(ex, 500, "{\"ok\":false}".toByteArray()) }
            } finally {
                ex.close()
            }
        }
    }

    fun start(): ZediServerStandIn = apply { server.start() }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    override fun close() = stop()

    fun pings(): List<JSONObject> = stored("ping")
    fun logs(): List<JSONObject> = stored("logs")
    fun diagnostics(): List<JSONObject> = stored("diagnostics")

    /** Report ids answered so far, in order (also the file names under received/logs|diagnostics). */
    fun reportIds(): List<String> =
        listOf("logs", "diagnostics").flatMap { kind ->
            File(receivedDir, kind).listFiles().orEmpty().toList()
        }.map { it.name.removeSuffix(".json") }.sorted()

    private fun stored(kind: String): List<JSONObject> =
        File(receivedDir, kind).listFiles { f -> f.name.endsWith(".json") }.orEmpty()
            .sortedBy { it.name }.map { JSONObject(it.readText(Charsets.UTF_8)) }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val method = ex.requestMethod.uppercase()
        val range = ex.requestHeaders.getFirst("Range")
        when {
            method == "POST" && path.endsWith("/api/ping") -> take(ex, "ping", report = false)
            method == "POST" && path.endsWith("/api/logs") -> take(ex, "logs", report = true)
            method == "POST" && path.endsWith("/api/v1/diagnostics") -> take(ex, "diagnostics", report = true)
            method == "POST" -> respond(ex, 404, "{\"ok\":false}".toByteArray())
            method != "GET" && method != "HEAD" -> respond(ex, 405, ByteArray(0))
            path.endsWith("/manifest.json") ->
                respond(ex, 200, buildManifest().toString(2).toByteArray(Charsets.UTF_8), "application/json")
            else -> serveFile(ex, path.substringAfterLast('/'), range, method == "HEAD")
        }
    }

    private fun take(ex: HttpExchange, kind: String, report: Boolean): Int {
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = runCatching { JSONObject(text) }.getOrNull()
            ?: return respond(ex, 400, "{\"ok\":false,\"error\":\"invalid json\"}".toByteArray())
        val n = counter.incrementAndGet()
        val id = if (report) "ZEDI-%04d-%s".format(n, UUID.randomUUID().toString().take(6).uppercase()) else "%06d".format(n)
        File(receivedDir, kind).apply { mkdirs() }.resolve("$id.json").writeText(body.toString(2), Charsets.UTF_8)
        val answer = JSONObject().put("ok", true)
        // /app/api/logs names the stored file; /api/v1/diagnostics gives the bare id.
        if (kind == "logs") answer.put("report_id", "$id.json")
        if (kind == "diagnostics") answer.put("diagnostic_id", id)
        return respond(ex, 200, answer.toString().toByteArray(Charsets.UTF_8), "application/json")
    }

    private fun serveFile(ex: HttpExchange, name: String, range: String?, headOnly: Boolean): Int {
        val file = File(root, name)
        if (name.isEmpty() || name.startsWith(".") || !file.isFile) {
            return respond(ex, 404, "Not Found".toByteArray())
        }
        val size = file.length()
        var start = 0L
        var end = size - 1
        var partial = false
        val m = range?.let { Regex("""^bytes=(\d*)-(\d*)$""").matchEntire(it.trim()) }
        if (m != null && (m.groupValues[1].isNotEmpty() || m.groupValues[2].isNotEmpty())) {
            val a = m.groupValues[1]
            val b = m.groupValues[2]
            if (a.isEmpty()) {
                start = maxOf(0L, size - b.toLong())
            } else {
                start = a.toLong()
                if (b.isNotEmpty()) end = minOf(end, b.toLong())
            }
            if (start >= size || start > end) {
                ex.responseHeaders.set("Content-Range", "bytes */$size")
                return respond(ex, 416, ByteArray(0))
            }
            partial = true
            ex.responseHeaders.set("Content-Range", "bytes $start-$end/$size")
        }
        val length = end - start + 1
        val code = if (partial) 206 else 200
        ex.responseHeaders.set("Accept-Ranges", "bytes")
        ex.responseHeaders.set("Content-Type", if (name.endsWith(".apk")) "application/vnd.android.package-archive" else "application/zip")
        if (headOnly) {
            ex.responseHeaders.set("Content-Length", length.toString())
            send(ex, code, -1)
            return code
        }
        send(ex, code, if (length == 0L) -1 else length)
        RandomAccessFile(file, "r").use { raf ->
            raf.seek(start)
            val buf = ByteArray(64 * 1024)
            var left = length
            ex.responseBody.use { out ->
                while (left > 0) {
                    val n = raf.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                    if (n < 0) break
                    out.write(buf, 0, n)
                    left -= n
                }
            }
        }
        return code
    }

    // The request is logged before its answer goes out, so a client that has its answer sees it.
    private fun send(ex: HttpExchange, code: Int, length: Long) {
        requests += ServedRequest(ex.requestMethod.uppercase(), ex.requestURI.toString(), ex.requestHeaders.getFirst("Range"), code)
        ex.sendResponseHeaders(code, length)
    }

    private fun respond(ex: HttpExchange, code: Int, body: ByteArray, type: String = "text/plain"): Int {
        ex.responseHeaders.set("Content-Type", "$type; charset=utf-8")
        send(ex, code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
        return code
    }

    /** The manifest as it stands now, built from the folder's files. */
    fun buildManifest(): JSONObject {
        val games = JSONObject()
        val files = root.listFiles().orEmpty().filter { it.isFile }.sortedBy { it.name }
        for (zip in files.filter { it.name.endsWith(".zip") }) {
            val meta = readPackMeta(zip) ?: continue
            val gameId = meta.optString("game_id").ifBlank { zip.name.substringBefore("_android_") }
            val packType = meta.optString("pack_type").ifBlank { if ("_voice" in zip.name) "voice" else "text" }
            val pkg = JSONObject()
                .put("version", meta.optString("version"))
                .put("url", "$baseUrl/${zip.name}")
                .put("sha256", sha256(zip))
                .put("size", zip.length())
                .put("voices_count", meta.optInt("voices_count", 0))
                .put("summary", meta.optString("summary"))
            val game = games.optJSONObject(gameId) ?: JSONObject().also { games.put(gameId, it) }
            game.put("android_${packType}_pkg", pkg)
            // The game's version and summary follow its text pack when it has one.
            if (packType == "text" || !game.has("version")) {
                game.put("version", meta.optString("version"))
                game.put("summary", meta.optString("summary"))
            }
        }
        val manifest = JSONObject().put("games", games)
        files.firstOrNull { it.name.endsWith(".apk") }?.let { apk ->
            val launcher = JSONObject()
                .put("url", "$baseUrl/${apk.name}")
                .put("sha256", sha256(apk))
                .put("size", apk.length())
            if (launcherVersion != null) {
                launcher.put("version", launcherVersion).put("version_code", launcherVersionCode)
            }
            manifest.put("mobile_launcher", launcher)
        }
        return manifest
    }

    private fun readPackMeta(zip: File): JSONObject? = runCatching {
        ZipFile(zip).use { zf ->
            val entry = zf.getEntry(META_NAME)
                ?: zf.entries().asSequence().firstOrNull { it.name.endsWith("/$META_NAME") }
                ?: return null
            JSONObject(zf.getInputStream(entry).use { it.readBytes().toString(Charsets.UTF_8) })
        }
    }.getOrNull()

    private fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { ins ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = ins.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    companion object {
        const val META_NAME = "zedi_android_patch_meta.json"
    }
}
