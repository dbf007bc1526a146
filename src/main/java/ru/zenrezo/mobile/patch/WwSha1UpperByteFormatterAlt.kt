package ru.zenrezo.mobile.patch

/**
 * Same uppercase output: each byte becomes two digits, -1 becomes FF.
 */
private object WwSha1UpperByteFormatterAlt : (Byte) -> CharSequence {
    override fun invoke(it: Byte): CharSequence = "%02X".format(it)
}
