package ru.zenrezo.mobile.adb

import java.io.IOException

public class ZediWrongPortTypeException(
    message: String,
    cause: Throwable? = null,
) : IOException(message, cause)
