package ru.zenrezo.mobile.service

import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.zenrezo.mobile.service.ParsedNotificationReply.ConnectPortOnlyRequest
import ru.zenrezo.mobile.service.ParsedNotificationReply.PairRequest
import ru.zenrezo.mobile.service.WirelessPairingReceiver.Companion.parseNotificationReply

/** Job 12: the forms the notification's reply field accepts. */
@RunWith(RobolectricTestRunner::class)
class NotificationReplyParsingTest {

    private inline fun <reified T : Throwable> refused(input: String, port: Int = 0, connectOnly: Boolean = false): String? =
        try {
            parseNotificationReply(input, port, "", connectOnly)
            fail("accepted: $input")
            null
        } catch (e: Throwable) {
            if (e !is T) throw e
            e.message
        }

    @Test
    fun pairingForms() {
        // "IP:port" then the code, in groups or whole.
        assertEquals(PairRequest("192.168.1.5", 39451, "123456"), parseNotificationReply("192.168.1.5:39451 123 456", 0))
        // A bare code uses the pairing port and host found over mDNS.
        assertEquals(PairRequest("10.0.0.7", 40111, "123456"), parseNotificationReply(" 12 34 56 ", 40111, "10.0.0.7"))
        // "port code [main port]": an out-of-range third number is dropped.
        assertEquals(PairRequest(null, 39451, "123456", 41000), parseNotificationReply("39451 123456 41000", 0))
        assertEquals(PairRequest(null, 39451, "123456", 0), parseNotificationReply("39451, 123456, 70000", 0))
        // "code port" works too; eleven digits in connect-only mode are still a pairing reply.
        assertEquals(PairRequest(null, 39451, "123456"), parseNotificationReply("123456 39451", 0, "", connectOnlyMode = true))

        assertEquals(
            "Порт окна кода ещё не обнаружен по Wi-Fi. Отправьте здесь ЧЕРЕЗ ПРОБЕЛ порт из окна кода и 6 цифр (например: 39451 123456)",
            refused<IllegalStateException>("123456"),
        )
        assertEquals("Пустой ввод — отправьте 6-значный код", refused<IllegalArgumentException>("   "))
        val hint = "Введите 6 цифр кода (напр. 123456) или «ПОРТ КОД» через пробел (напр. 39451 123456)"
        assertEquals(hint, refused<IllegalArgumentException>("70000 123456"))
        assertEquals(hint, refused<IllegalArgumentException>("12345"))
    }

    @Test
    fun connectOnlyForms() {
        assertEquals(ConnectPortOnlyRequest("192.168.1.5", 42723), parseNotificationReply("192.168.1.5:42723", 0, "", true))
        assertEquals(ConnectPortOnlyRequest(null, 42723), parseNotificationReply("42 723", 0, "", true))
        // Out of range ports fall through to the pairing forms, which refuse them.
        assertEquals(
            "Введите 6 цифр кода (напр. 123456) или «ПОРТ КОД» через пробел (напр. 39451 123456)",
            refused<IllegalArgumentException>("1023", connectOnly = true),
        )
        // Outside connect-only mode the same "IP:port" is no reply at all.
        refused<IllegalArgumentException>("192.168.1.5:42723")
    }
}
