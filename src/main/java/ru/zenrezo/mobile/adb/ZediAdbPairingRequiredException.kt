/*
 * An IOException subtype that carries a message and an optional cause.
 */
package ru.zenrezo.mobile.adb

import java.io.IOException

public class ZediAdbPairingRequiredException(
    message: String,
    cause: Throwable? = null,
) : IOException(message, cause)
