package ru.zenrezo.mobile.storage

/**
 * Снимок состояния игровых файлов для **fast-probe**.
 *
 * Поля:
 *  - `overlayStateJson` — содержимое overlay-state JSON (или `null` если файла нет).
 *  - `hotHeadUtf8` — начало hot-файла в UTF-8.
 *  - `persSizeBytes` — размер персистентной БД.
 */
data class FastProbeSnapshot(
    val overlayStateJson: String?,
    val hotHeadUtf8: String,
    val persSizeBytes: Long,
)
