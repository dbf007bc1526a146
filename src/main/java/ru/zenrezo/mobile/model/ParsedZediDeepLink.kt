/*
 * Immutable result of parsing a deep link; installMode may be null.
 */
package ru.zenrezo.mobile.model

data class ParsedZediDeepLink(
    val action: String,
    val gameId: String,
    val installMode: InstallMode?,
    val src: String,
)
