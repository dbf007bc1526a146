/*
 * Lists the ways the app can reach files, each paired with a Russian display label.
 */
package ru.zenrezo.mobile.model

enum class AccessMode(val labelRu: String) {
    DIRECT_ALL_FILES("Прямой доступ к файлам (Android 10–12)"),
    SAF_DOCUMENT_TREE("Системный выбор папки (SAF)"),
    WIRELESS_ADB("Официальная Беспроводная отладка Android"),
    NEEDS_SETUP("Требуется однократная настройка доступа"),
}
