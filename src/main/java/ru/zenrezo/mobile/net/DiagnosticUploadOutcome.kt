/*
 * Pairs a diagnostic code with whether its upload went online.
 */
package ru.zenrezo.mobile.net

data class DiagnosticUploadOutcome(
    val diagCode: String,
    val uploadedOnline: Boolean,
)
