// Stand-in for the spake2 library's Spake2Role (io.github.muntashirakon.crypto.spake2), which no
// registry serves here: the two SPAKE2 roles.
package io.github.muntashirakon.crypto.spake2

enum class Spake2Role {
    Alice,
    Bob,
}
