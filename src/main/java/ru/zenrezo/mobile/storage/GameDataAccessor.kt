/*
 * Decides how the app reaches a game's external data folder and finds staged package zips.
 * resolveBackend tries three routes in order and returns the first that works, or null: direct
 * file access when the target subfolder is readable and writable, then a saved document tree URI
 * whose tree holds that subfolder, then a wireless ADB connection. detectCurrentAccessMode turns
 * that result into an AccessMode. findStagedUsbPackages looks for the expected zip names in a
 * download folder, first locally and then over ADB.
 */
package ru.zenrezo.mobile.storage

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import java.io.File
import ru.zenrezo.mobile.model.AccessMode
import ru.zenrezo.mobile.util.ZediLogger
import ru.zenrezo.mobile.util.ZediPrefs

object GameDataAccessor {

    /**
     * Any id other than the special-cased one maps to the default package's files folder, so an
     * unknown id is never rejected.
     */
    fun targetFilesAbsForGame(gameId: String): String {
        return if (gameId == "wuthering_waves") {
            "/storage/emulated/0/Android/data/com.kurogame.wutheringwaves.global/files"
        } else {
            "/storage/emulated/0/Android/data/com.YoStarEN.Arknights/files"
        }
    }

    /**
     * Returns the text and voice archive names, in that order; these are the only names
     * findStagedUsbPackages looks for.
     */
    fun zipNamesForGame(gameId: String): List<String> {
        return if (gameId == "wuthering_waves") {
            listOf("wuthering_waves_android_text_ru.zip", "wuthering_waves_android_voice_ru.zip")
        } else {
            listOf("arknights_android_text_ru.zip", "arknights_android_voice_ru.zip")
        }
    }

    /**
     * With tryConnectAdb false, step 3 never runs, so ADB is not used here. The result is null
     * when no route works.
     */
    fun resolveBackend(
        context: Context,
        tryConnectAdb: Boolean = true,
        gameId: String = "arknights"
    ): GameFileBackend? {
        val filesAbs = targetFilesAbsForGame(gameId)
        val filesRoot = File(filesAbs)
        // The probe subfolder differs by game, but the backend root stays filesRoot, so relative
        // paths given to the backend start at the files folder.
        val targetDir = if (gameId == "wuthering_waves") {
            File(filesRoot, "UE4Game")
        } else {
            File(filesRoot, "Bundles")
        }

        // 1. Direct File API
        if ((Build.VERSION.SDK_INT < 30 || Environment.isExternalStorageManager()) &&
            targetDir.isDirectory && targetDir.canRead() && targetDir.canWrite() && targetDir.list() != null
        ) {
            // Direct access needs an API level below 30 or all-files access, plus a readable,
            // writable target subfolder. A null from list() means the folder can't be listed, so
            // this route is skipped.
            return LocalDirBackend(filesRoot, AccessMode.DIRECT_ALL_FILES)
        }

        // 2. Saved SAF Tree URI for this game
        val treeUriStr = ZediPrefs.getSafTreeUri(context, gameId)
        // The URI is stored per game id, so a tree granted for one game is not reused for another.
        if (!treeUriStr.isNullOrBlank()) {
            try {
                val treeUri = Uri.parse(treeUriStr)
                var docRoot = DocumentFile.fromTreeUri(context, treeUri)
                if (docRoot != null && docRoot.canRead() && docRoot.canWrite()) {
                    // If the granted tree is the game's data folder rather than files, this
                    // descends into its files child. If there is no such child, docRoot stays at
                    // the granted tree and the probe below runs there.
                    if (docRoot.name != "files") {
                        val filesChild = docRoot.findFile("files")
                        if (filesChild != null && filesChild.isDirectory) {
                            docRoot = docRoot.findFile("files")!!
                        }
                    }
                    val targetDirName = if (gameId == "wuthering_waves") "UE4Game" else "Bundles"
                    val probeDir = docRoot.findFile(targetDirName)
                    // A tree without the target subfolder falls through to ADB. The chosen root's
                    // document id is passed so the backend can address paths under it.
                    if (probeDir != null) {
                        val treeDocId = DocumentsContract.getDocumentId(docRoot.uri)
                        return SafDocumentTreeBackend(
                            context.applicationContext,
                            treeUri,
                            treeDocId
                        )
                    }
                }
            } catch (e: Throwable) {
                // Any exception while parsing or querying the URI is logged and treated as no
                // usable tree.
                ZediLogger.warn("Saved SAF tree URI check failed for $gameId: ${e.message}")
            }
        }

        // 3. Wireless ADB
        if (tryConnectAdb && ZediPrefs.isAdbPaired(context)) {
            val adb = ZediAdbManager.getInstance(context)
            // isConnected is checked first, so ensureConnected runs only when no connection exists
            // yet.
            if (adb.isConnected() || adb.ensureConnected(context)) {
                return WirelessAdbBackend(context.applicationContext, filesAbs)
            }
        }

        return null
    }

    fun detectCurrentAccessMode(
        context: Context,
        tryConnectAdb: Boolean = false,
        gameId: String = "arknights"
    ): AccessMode {
        // Example: with tryConnectAdb false and no direct or tree access, backend is null, but a
        // paired ADB that is already connected still reports WIRELESS_ADB.
        val backend = resolveBackend(context, tryConnectAdb = tryConnectAdb, gameId = gameId)
        if (backend != null) {
            return backend.mode
        }
        if (ZediPrefs.isAdbPaired(context)) {
            val adb = ZediAdbManager.getInstance(context)
            if (adb.isConnected()) return AccessMode.WIRELESS_ADB
        }
        return AccessMode.NEEDS_SETUP
    }

    /**
     * Keys are zip names. Files of 128 bytes or less are ignored on both routes, and each
     * StagedUsbPackage gets either a remote path or a local File, not both.
     */
    fun findStagedUsbPackages(context: Context, gameId: String = "arknights"): Map<String, StagedUsbPackage> {
        val out = mutableMapOf<String, StagedUsbPackage>()
        val expected = zipNamesForGame(gameId)
        
        // 1. Try local folder via File API
        val localSrc = File("/storage/emulated/0/Download/ZEDI_Packages")
        if (localSrc.isDirectory && localSrc.canRead()) {
            for (name in expected) {
                val f = File(localSrc, name)
                if (f.isFile && f.canRead() && f.length() > 128L) {
                    out[name] = StagedUsbPackage(name, f.length(), null, f)
                }
            }
        }
        // Local hits win outright. If even one zip is found locally, ADB is not queried, so a zip
        // present only remotely is not reported.
        if (out.isNotEmpty()) return out

        // 2. Try via Wireless ADB
        if (ZediPrefs.isAdbPaired(context)) {
            val adb = ZediAdbManager.getInstance(context)
            if (adb.isConnected()) {
                val dirAbs = "/storage/emulated/0/Download/ZEDI_Packages"
                for (name in expected) {
                    val absPath = "$dirAbs/$name"
                    try {
                        // A failed stat for one name is swallowed, so the other name is still
                        // checked.
                        val size = adb.statRemoteSize(context, absPath)
                        if (size != null && size > 128L) {
                            out[name] = StagedUsbPackage(name, size, absPath, null)
                        }
                    } catch (_: Throwable) { }
                }
            }
        }

        return out
    }
}
