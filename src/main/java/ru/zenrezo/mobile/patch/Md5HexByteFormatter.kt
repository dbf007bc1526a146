package ru.zenrezo.mobile.patch

/**
 * Two lowercase hex digits per byte; negative bytes wrap, so -1 gives ff.
 */
private object Md5HexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(it: Byte): CharSequence = "%02x".format(it)
}
