/*
 * Immutable description of one game entry: identifiers, an Android package name, display texts,
 * accent hex strings and a default soon flag.
 */
package ru.zenrezo.mobile.model

data class MobileGameSpec(
    val id: String,
    val webSlug: String,
    val title: String,
    val packageName: String,
    val modeShort: String,
    val subtitle: String,
    val description: String,
    val accentHex: String,
    val accentBrightHex: String,
    val soonByDefault: Boolean,
)
