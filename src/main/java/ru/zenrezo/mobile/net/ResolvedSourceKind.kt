/*
 * Origin of a resolved package: bundled seed, staged USB package, or server download.
 */
package ru.zenrezo.mobile.net

enum class ResolvedSourceKind {
    BUNDLED_OFFLINE_SEED_VERIFIED_ONLINE,
    BUNDLED_OFFLINE_SEED_OFFLINE_FALLBACK,
    STAGED_USB_PACKAGE,
    SERVER_DOWNLOAD,
}
