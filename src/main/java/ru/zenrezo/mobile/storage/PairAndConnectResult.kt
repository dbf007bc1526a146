/*
 * Carries the pairing and connection flags, the optional endpoint and a message.
 */
package ru.zenrezo.mobile.storage

data class PairAndConnectResult(
    val pairedOk: Boolean,
    val connectedOk: Boolean,
    val connectedEndpoint: String? = null,
    val messageRu: String
)
