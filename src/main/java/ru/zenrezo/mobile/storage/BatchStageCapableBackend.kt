package ru.zenrezo.mobile.storage

import java.io.File
import java.io.IOException

/**
 * Расширение [GameFileBackend] для бэкендов, поддерживающих **batch**-операции:
 * staging файлов в локальный каталог и выполнение POSIX-скрипта над ним.
 */
interface BatchStageCapableBackend : GameFileBackend {
    /** Корень игры абсолютным путём. */
    val targetRootAbsPath: String

    /** Создаёт свежий локальный каталог под staging. */
    fun createFreshLocalStageDir(prefix: String): File

    /**
     * Копирует файлы [relPaths] в [localDestDir].
     *
     * @return `rel -> localFile` мапа.
     */
    @Throws(IOException::class)
    fun stageGameFilesToLocalDir(
        relPaths: List<String>,
        localDestDir: File,
    ): Map<String, File>

    /**
     * Выполняет POSIX-скрипт [scriptBodyLf] над каталогом [stageDir] с таймаутом [timeoutSec] секунд.
     */
    fun executeBatchPosixScript(
        scriptBodyLf: String,
        stageDir: File,
        timeoutSec: Long = 90,
    )

    /**
     * Дёшево читает overlay-state JSON, начало hot-файла и размер персистентной БД
     * для **fast-probe**.
     *
     * Семантика:
     *  - [FastProbeSnapshot.overlayStateJson] — `null` если файла нет, иначе содержимое.
     *  - [FastProbeSnapshot.hotHeadUtf8] — начало hot-файла.
     *  - [FastProbeSnapshot.persSizeBytes] — размер персистентной БД.
     */
    fun fastProbeStateAndHeaders(
        overlayStateRel: String,
        hotRel: String,
        persRel: String,
    ): FastProbeSnapshot
}
