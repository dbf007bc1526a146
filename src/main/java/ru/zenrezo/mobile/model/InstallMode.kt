/*
 * Names the install variants, each with a string wire name and a Russian label.
 */
package ru.zenrezo.mobile.model

enum class InstallMode(val wireName: String, val labelRu: String) {
    FULL("full", "Текст + Озвучка"),
    TEXT_ONLY("text_only", "Только текст"),
    VOICE_ONLY("voice_only", "Только озвучка"),
    ;

    companion object {
        fun fromWire(raw: String?): InstallMode =
            entries.firstOrNull { it.wireName == raw } ?: FULL
    }
}
