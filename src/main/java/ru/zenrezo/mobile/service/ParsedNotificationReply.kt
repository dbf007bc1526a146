/*
 * Two data-holding variants under one sealed type, so an exhaustive `when` must handle both pair
 * and connect-port-only replies.
 */
package ru.zenrezo.mobile.service

internal sealed class ParsedNotificationReply {

    data class PairRequest(
        val host: String?,
        val pairingPort: Int,
        val sixDigitCode: String,
        val optionalConnectPort: Int = 0,
    ) : ParsedNotificationReply()

    data class ConnectPortOnlyRequest(
        val host: String?,
        val connectPort: Int,
    ) : ParsedNotificationReply()
}
