package ru.zenrezo.mobile.patch

/**
 * Two uppercase hex digits per byte, e.g. 10 gives 0A, -1 gives FF.
 */
internal object WwSha1UpperByteFormatter : (Byte) -> CharSequence {
    override fun invoke(it: Byte): CharSequence = "%02X".format(it)
}
