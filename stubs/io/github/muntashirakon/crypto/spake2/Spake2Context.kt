// Stand-in for the spake2 library's Spake2Context (io.github.muntashirakon.crypto.spake2). Like the
// real class it loads the native library "spake2" when first used and does its work in native
// methods. A JVM here has no such library, so the first use throws UnsatisfiedLinkError (later uses
// NoClassDefFoundError), and ZediSpake2Factory falls back to PureEdwards25519Spake2.
package io.github.muntashirakon.crypto.spake2

class Spake2Context(
    private val myRole: Spake2Role,
    private val myName: ByteArray,
    private val theirName: ByteArray,
) {
    private val ctx: Long = allocNewContext(myRole.ordinal, myName, theirName)

    fun generateMessage(password: ByteArray): ByteArray = generateMessage(ctx, password)

    fun processMessage(theirMessage: ByteArray): ByteArray = processMessage(ctx, theirMessage)

    fun destroy() = destroy(ctx)

    private external fun allocNewContext(role: Int, myName: ByteArray, theirName: ByteArray): Long

    private external fun generateMessage(ctx: Long, password: ByteArray): ByteArray

    private external fun processMessage(ctx: Long, theirMessage: ByteArray): ByteArray

    private external fun destroy(ctx: Long)

    companion object {
        init {
            System.loadLibrary("spake2")
        }
    }
}
