package ru.zenrezo.mobile.patch

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import ru.zenrezo.mobile.model.OverlayBundleRecord
import ru.zenrezo.mobile.model.OverlayState
import ru.zenrezo.mobile.storage.BatchStageCapableBackend
import ru.zenrezo.mobile.storage.GameFileBackend

object PatchEngine {

    /** Remove every element of [arr] whose `"name"` is in [namesToRemove], operating in place
     *  from the end so we don't disturb indices of elements not yet visited. */
    private fun removeNamesFromJsonArrayInPlace(arr: JSONArray, namesToRemove: Set<String>) {
        var i = arr.length() - 1
        while (i >= 0) {
            val obj = arr.optJSONObject(i)
            if (obj != null && obj.optString("name") in namesToRemove) {
                arr.remove(i)
            }
            i--
        }
    }

    /**
     * Matches only the first quoted "versionId" in the head text. If it falls outside the bytes
     * read, liveVersionId stays empty and the patch counts as invalid.
     */
    private val VERSION_ID_FAST_RE = Regex("\"versionId\"\\s*:\\s*\"([^\"]+)\"")

    /**
     * Fast "is the game still patched?" check + automatic re-merge.
     *
     * When [GameFileBackend] is a [BatchStageCapableBackend], the overlay state and compact
     * manifest headers are read in a single probe (see
     * [BatchStageCapableBackend.fastProbeStateAndHeaders]). Other backends read each file
     * separately.
     *
     * When reapply is needed and the backend is batch-capable, the persistent JSON merge is done
     * **once** in a local stage directory and all bundle copies + manifest installs are applied
     * in **one** shell script.
     */
    fun fastVerifyAndReapplyIfNeeded(
        backend: GameFileBackend,
        autoReapplyAllowed: Boolean,
    ): VerifyOutcome {
        // Every outcome derives elapsedMs from this nanoTime start by integer division, so
        // 2_500_000 ns reports 2 ms.
        val t0 = System.nanoTime()
        val state: OverlayState?
        val hotHeadUtf8: String
        val persSizeBytes: Long
        if (backend is BatchStageCapableBackend) {
            val st = backend.fastProbeStateAndHeaders(
                overlayStateRel = "zedi_backup/cached_overlay/zedi_overlay_state.json",
                hotUpdateRel = "Bundles/hot_update_list.json",
                persistentRel = "Bundles/persistent_res_list.json",
            )
            state = st.overlayStateJson?.let { parseOverlayStateJson(it) }
            hotHeadUtf8 = st.hotHeadUtf8
            persSizeBytes = st.persSizeBytes
        } else {
            val s = readOverlayState(backend)
            state = s
            // Only the first 192 bytes are read, so versionId must appear near the start of the
            // file to be found.
            hotHeadUtf8 = backend.readHeadUtf8("Bundles/hot_update_list.json", n = 192) ?: ""
            persSizeBytes = backend.statSize("Bundles/persistent_res_list.json")?.toLong() ?: -1L
        }
        // With no overlay state there is nothing to verify, so this reports unpatched but valid
        // without touching any file.
        if (state == null) {
            return VerifyOutcome(
                patched = false,
                patchValid = true,
                bundlesReapplied = 0,
                bundlesSkippedUpstreamChanged = 0,
                liveVersionId = "",
                elapsedMs = (System.nanoTime() - t0) / 1_000_000L,
            )
        }

        val liveVersionId = VERSION_ID_FAST_RE.find(hotHeadUtf8)?.groupValues?.getOrNull(1) ?: ""

        // All three must hold: a non-empty live versionId, equal to the recorded one, and the
        // persistent list's size equal to the size recorded after patching. A failed stat gives
        // -1, which fails unless -1 was stored.
        val patchValid = liveVersionId.isNotEmpty() &&
            liveVersionId == state.patchedVersionId &&
            persSizeBytes == state.persSizeAfterPatch

        if (patchValid) {
            return VerifyOutcome(
                patched = true,
                patchValid = true,
                bundlesReapplied = 0,
                bundlesSkippedUpstreamChanged = state.skippedUpstreamChangedCount,
                liveVersionId = liveVersionId,
                elapsedMs = (System.nanoTime() - t0) / 1_000_000L,
            )
        }

        // Reports the mismatch without writing anything.
        if (!autoReapplyAllowed) {
            return VerifyOutcome(
                patched = true,
                patchValid = false,
                bundlesReapplied = 0,
                bundlesSkippedUpstreamChanged = 0,
                liveVersionId = liveVersionId,
                elapsedMs = (System.nanoTime() - t0) / 1_000_000L,
            )
        }

        if (backend is BatchStageCapableBackend) {
            return fastReapplyBatched(
                backend = backend,
                state = state,
                liveVersionIdHint = liveVersionId,
                t0 = t0,
            )
        }

        // --- Per-file reapply (non-batch backends) ------------------------------------
        val clean = backend.readBytes("Bundles/persistent_res_list.json")
            ?: return VerifyOutcome(true, false, 0, 0, liveVersionId, (System.nanoTime() - t0) / 1_000_000L)
        val cleanHotBytes = backend.readBytes("Bundles/hot_update_list.json")
            ?: return VerifyOutcome(true, false, 0, 0, liveVersionId, (System.nanoTime() - t0) / 1_000_000L)
        // Malformed JSON or a missing abInfos array throws here, before any file is written.
        val cleanRoot = JSONObject(String(clean, Charsets.UTF_8))
        val hotRoot = JSONObject(String(cleanHotBytes, Charsets.UTF_8))
        // Falls back to the regex result when the parsed file has no versionId.
        val liveVid2 = hotRoot.optString("versionId", liveVersionId)
        val manifestFromClean = cleanRoot.optString("manifestName").ifBlank { hotRoot.optString("manifestName", "") }

        // A different live versionId means the current manifests become the new clean originals,
        // with a sidecar naming their version. Otherwise the existing backups are kept.
        if (liveVid2.isNotEmpty() && liveVid2 != state.patchedVersionId) {
            backend.writeBytesAtomic("zedi_backup/clean_originals/persistent_res_list.json", clean)
            backend.writeBytesAtomic("zedi_backup/clean_originals/hot_update_list.json", cleanHotBytes)
            val originJson = JSONObject()
                .put("versionId", liveVid2)
                .put("manifestName", manifestFromClean)
                .toString(2)
            backend.writeBytesAtomic("zedi_backup/clean_originals/backup_origin.json", originJson.toByteArray(Charsets.UTF_8))
        }

        val persArr = cleanRoot.getJSONArray("abInfos")
        val hotArr = hotRoot.getJSONArray("abInfos")
        // On duplicate names the last index wins.
        val persIndexByName = HashMap<String, Int>(persArr.length() * 2).also { m ->
            for (i in 0 until persArr.length()) m[persArr.getJSONObject(i).getString("name")] = i
        }
        val hotByName = HashMap<String, JSONObject>(hotArr.length() * 2).also { m ->
            for (i in 0 until hotArr.length()) {
                val o = hotArr.getJSONObject(i)
                m[o.getString("name")] = o
            }
        }

        var reapplied = 0
        var skipped = 0
        // Sorting by name gives a stable processing order across runs.
        for (rec in state.bundles.values.sortedBy { it.name }) {
            val upstreamHash = hotByName[rec.name]?.optString("hash", "") ?: ""
            // A bundle counts as changed upstream only when both hashes are known and differ. A
            // missing hot entry or an empty baseHash lets the record be reapplied.
            val upstreamChanged = rec.baseHash.isNotEmpty() && upstreamHash.isNotEmpty() && upstreamHash != rec.baseHash
            if (upstreamChanged) {
                skipped++
                continue
            }
            val cachedAbs = "zedi_backup/cached_overlay/Bundles/${rec.name}"
            val targetAbs = "Bundles/${rec.name}"
            // Records whose cached bundle is gone are neither reapplied nor counted as skipped.
            if (backend.exists(cachedAbs)) {
                // Short-circuit check for `.dat` re-copy: the live `.dat` size signal.
                val liveDatSize = backend.statSize(targetAbs)
                val cachedDatSize = rec.abSize
                // Only sizes are compared, so a same-size live file is not recopied. A failed stat
                // always recopies.
                if (liveDatSize == null || liveDatSize.toLong() != cachedDatSize) {
                    val backupAbs = "zedi_backup/clean_originals/Bundles/${rec.name}"
                    // The first clean backup is never overwritten, so a later patched copy cannot
                    // replace it.
                    if (!backend.exists(backupAbs) && backend.exists(targetAbs)) {
                        backend.copyInternal(targetAbs, backupAbs)
                    }
                    backend.copyInternal(cachedAbs, targetAbs)
                }
                // The manifest entry is rewritten even when the .dat copy was skipped.
                applyRecordToManifestArrays(rec, persArr, persIndexByName, hotByName)
                reapplied++
            }
        }

        val newPersBytes = cleanRoot.toString().toByteArray(Charsets.UTF_8)
        val newHotBytes = hotRoot.toString().toByteArray(Charsets.UTF_8)
        backend.writeBytesAtomic("Bundles/persistent_res_list.json", newPersBytes)
        backend.writeBytesAtomic("Bundles/hot_update_list.json", newHotBytes)
        // persSizeAfterPatch is the exact byte count just written, which is what the next fast
        // check compares against the file's stat size.
        val refreshed = state.copy(
            persSizeAfterPatch = newPersBytes.size.toLong(),
            patchedVersionId = liveVid2,
            patchedAtEpochSec = System.currentTimeMillis() / 1000L,
            skippedUpstreamChangedCount = skipped,
        )
        // State is written after both manifests, so it describes files already in place.
        backend.writeBytesAtomic("zedi_backup/cached_overlay/zedi_overlay_state.json", serializeOverlayState(refreshed))

        return VerifyOutcome(
            patched = true,
            patchValid = false,
            bundlesReapplied = reapplied,
            bundlesSkippedUpstreamChanged = skipped,
            liveVersionId = liveVid2,
            elapsedMs = (System.nanoTime() - t0) / 1_000_000L,
        )
    }

    private fun fastReapplyBatched(
        backend: BatchStageCapableBackend,
        state: OverlayState,
        liveVersionIdHint: String,
        t0: Long,
    ): VerifyOutcome {
        // Everything staged lives under this directory, which the finally block deletes.
        val stageRoot = backend.createFreshLocalStageDir("remerge")
        try {
            val gameToLocal = backend.stageGameFilesToLocalDir(
                listOf("Bundles/persistent_res_list.json", "Bundles/hot_update_list.json"),
                File(stageRoot, "in"),
            )
            // If a manifest could not be staged, return invalid with zero counts and no changes
            // made.
            val persLocal = gameToLocal["Bundles/persistent_res_list.json"]
                ?: return VerifyOutcome(true, false, 0, 0, liveVersionIdHint, (System.nanoTime() - t0) / 1_000_000L)
            val persBytes = persLocal.readBytes()
            val hotLocal = gameToLocal["Bundles/hot_update_list.json"]
                ?: return VerifyOutcome(true, false, 0, 0, liveVersionIdHint, (System.nanoTime() - t0) / 1_000_000L)
            val hotBytes = hotLocal.readBytes()

            val cleanRoot = JSONObject(String(persBytes, Charsets.UTF_8))
            val hotRoot = JSONObject(String(hotBytes, Charsets.UTF_8))
            val liveVid2 = hotRoot.optString("versionId", liveVersionIdHint)
            val manifestFromClean = cleanRoot.optString("manifestName").ifBlank {
                hotRoot.optString("manifestName", "")
            }

            val persArr = cleanRoot.getJSONArray("abInfos")
            val hotArr = hotRoot.getJSONArray("abInfos")
            val persIndexByName = HashMap<String, Int>(persArr.length() * 2).also { m ->
                for (i in 0 until persArr.length()) m[persArr.getJSONObject(i).getString("name")] = i
            }
            val hotByName = HashMap<String, JSONObject>(hotArr.length() * 2).also { m ->
                for (i in 0 until hotArr.length()) {
                    val o = hotArr.getJSONObject(i)
                    m[o.getString("name")] = o
                }
            }

            var reapplied = 0
            var skipped = 0
            val reappliedRecords = ArrayList<OverlayBundleRecord>()
            for (rec in state.bundles.values.sortedBy { it.name }) {
                val upstreamHash = hotByName[rec.name]?.optString("hash", "") ?: ""
                val upstreamChanged = rec.baseHash.isNotEmpty() && upstreamHash.isNotEmpty() && upstreamHash != rec.baseHash
                if (upstreamChanged) {
                    skipped++
                    continue
                }
                // Counted even if the cached bundle is missing, because the script's own -f test
                // decides whether the copy happens.
                reappliedRecords.add(rec)
                reapplied++
                applyRecordToManifestArrays(rec, persArr, persIndexByName, hotByName)
            }

            // The script copies from these files, so they must outlive the script run, which is
            // why deletion is in finally.
            val outDir = File(stageRoot, "out").apply { mkdirs() }
            val newPersBytes = cleanRoot.toString().toByteArray(Charsets.UTF_8)
            val newHotBytes = hotRoot.toString().toByteArray(Charsets.UTF_8)
            val refreshed = state.copy(
                persSizeAfterPatch = newPersBytes.size.toLong(),
                patchedVersionId = liveVid2,
                patchedAtEpochSec = System.currentTimeMillis() / 1000L,
                skippedUpstreamChangedCount = skipped,
            )
            File(outDir, "persistent_res_list.json").writeBytes(newPersBytes)
            File(outDir, "hot_update_list.json").writeBytes(newHotBytes)
            File(outDir, "zedi_overlay_state.json").writeBytes(serializeOverlayState(refreshed))
            File(outDir, "backup_origin.json").writeBytes(
                JSONObject()
                    .put("versionId", liveVid2)
                    .put("manifestName", manifestFromClean)
                    .toString(2)
                    .toByteArray(Charsets.UTF_8),
            )

            // Backslashes and trailing slashes are normalised so each joined path has single '/'
            // separators.
            val root = backend.targetRootAbsPath.replace('\\', '/').trimEnd('/')
            val backupAbs = "$root/zedi_backup/clean_originals"
            val cachedAbs = "$root/zedi_backup/cached_overlay"
            val sb = StringBuilder(8192)
            // set -e makes the shell stop at a failing command, so later steps, including the
            // manifest installs, do not run after an earlier failure.
            sb.append("set -e\n")
            sb.append("mkdir -p ").append(shellQuote(backupAbs)).append(' ').append(shellQuote(cachedAbs)).append('\n')
            // These copies come before the manifest mv lines further down, so they capture the
            // live files before they are replaced.
            if (liveVid2.isNotEmpty() && liveVid2 != state.patchedVersionId) {
                sb.append("cp -f ").append(shellQuote("$root/Bundles/persistent_res_list.json")).append(' ')
                    .append(shellQuote("$backupAbs/persistent_res_list.json")).append('\n')
                sb.append("cp -f ").append(shellQuote("$root/Bundles/hot_update_list.json")).append(' ')
                    .append(shellQuote("$backupAbs/hot_update_list.json")).append('\n')
                sb.append("cp -f ").append(shellQuote(fileAbsPath(File(outDir, "backup_origin.json")))).append(' ')
                    .append(shellQuote("$backupAbs/backup_origin.json")).append('\n')
            }
            for (rec in reappliedRecords) {
                val cachedBundle = "$cachedAbs/Bundles/${rec.name}"
                val targetBundle = "$root/Bundles/${rec.name}"
                val backupBundle = "$backupAbs/Bundles/${rec.name}"
                sb.append("if [ -f ").append(shellQuote(cachedBundle)).append(" ]; then\n")
                // Back up the live bundle only when no clean copy exists yet.
                sb.append("  if [ ! -f ").append(shellQuote(backupBundle)).append(" ] && [ -f ")
                    .append(shellQuote(targetBundle)).append(" ]; then\n")
                // Creates parent directories so names containing '/' can be backed up.
                sb.append("    mkdir -p ").append(shellQuote(backupBundle.substringBeforeLast('/'))).append(" && cp -f ")
                    .append(shellQuote(targetBundle)).append(' ').append(shellQuote(backupBundle)).append('\n')
                sb.append("  fi\n")
                sb.append("  mkdir -p ").append(shellQuote(targetBundle.substringBeforeLast('/'))).append(" && cp -f ")
                    .append(shellQuote(cachedBundle)).append(' ').append(shellQuote(targetBundle)).append('\n')
                sb.append("fi\n")
            }
            // Install manifests + sidecar last and atomically per file (tmp → mv) so a mid-run error
            // does not leave a half-written manifest next to patched DATs.
            sb.append("cp -f ").append(shellQuote(fileAbsPath(File(outDir, "persistent_res_list.json")))).append(' ')
                .append(shellQuote("$root/Bundles/persistent_res_list.json.zedi_tmp")).append(" && mv -f ")
                .append(shellQuote("$root/Bundles/persistent_res_list.json.zedi_tmp")).append(' ')
                .append(shellQuote("$root/Bundles/persistent_res_list.json")).append('\n')
            sb.append("cp -f ").append(shellQuote(fileAbsPath(File(outDir, "hot_update_list.json")))).append(' ')
                .append(shellQuote("$root/Bundles/hot_update_list.json.zedi_tmp")).append(" && mv -f ")
                .append(shellQuote("$root/Bundles/hot_update_list.json.zedi_tmp")).append(' ')
                .append(shellQuote("$root/Bundles/hot_update_list.json")).append('\n')
            sb.append("cp -f ").append(shellQuote(fileAbsPath(File(outDir, "zedi_overlay_state.json")))).append(' ')
                .append(shellQuote("$root/zedi_backup/cached_overlay/zedi_overlay_state.json.zedi_tmp")).append(" && mv -f ")
                .append(shellQuote("$root/zedi_backup/cached_overlay/zedi_overlay_state.json.zedi_tmp")).append(' ')
                .append(shellQuote("$root/zedi_backup/cached_overlay/zedi_overlay_state.json")).append('\n')
            // Printed only after every install step has run.
            sb.append("echo ZEDI_BATCH_APPLY_OK\n")
            // The script gets 60 seconds.
            backend.executeBatchPosixScript(sb.toString(), stageRoot, timeoutSeconds = 60L)

            return VerifyOutcome(
                patched = true,
                patchValid = false,
                bundlesReapplied = reapplied,
                bundlesSkippedUpstreamChanged = skipped,
                liveVersionId = liveVid2,
                elapsedMs = (System.nanoTime() - t0) / 1_000_000L,
            )
        } finally {
            // Cleanup errors are swallowed so they cannot replace the returned outcome or an
            // exception already in flight.
            try {
                stageRoot.deleteRecursively()
            } catch (_: Throwable) {
                /* ignore */
            }
        }
    }
}
