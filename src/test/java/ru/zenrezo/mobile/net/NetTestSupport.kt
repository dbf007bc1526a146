package ru.zenrezo.mobile.net

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random
import org.json.JSONObject

/** A pack zip as the server publishes it: its meta plus a bundle of [payloadBytes] random bytes. */
internal fun writePack(
    file: File,
    gameId: String,
    packType: String,
    version: String,
    payloadBytes: Int = 4096,
    seed: Int = 1,
): File {
    file.parentFile?.mkdirs()
    ZipOutputStream(file.outputStream()).use { zos ->
        zos.putNextEntry(ZipEntry("zedi_android_patch_meta.json"))
        zos.write(
            JSONObject().put("game_id", gameId).put("pack_type", packType).put("version", version)
                .put("voices_count", if (packType == "voice") 12 else 0).put("summary", "$gameId $packType")
                .toString().toByteArray(),
        )
        zos.putNextEntry(ZipEntry("Bundles/$packType.ab"))
        zos.write(Random(seed).nextBytes(payloadBytes))
    }
    return file
}

/** A loopback address nothing listens on: the "server down" case. */
internal fun closedServerUrl(): String {
    val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
    return "http://127.0.0.1:$port"
}
