/*
 * Holds a fixed list of game specs and turns deep links into a game, action, install mode and
 * source. parseDeepLink matches the whole string against one of two patterns, resolves the game
 * key through findByIdOrSlug, then reads only the mode and source query keys. byId is the lookup
 * that never returns null, falling back to the first entry.
 */
package ru.zenrezo.mobile.model

object ZediGameCatalog {

    /**
     * Order matters: byId returns the first entry for any unknown id, and both lookups return the
     * earliest match.
     */
    val GAMES: List<MobileGameSpec> = listOf(
        MobileGameSpec(
            id = "arknights",
            webSlug = "arknights",
            title = "Arknights",
            packageName = ZediEndpoints.ARKNIGHTS_PACKAGE,
            modeShort = "Текст + Озвучка",
            subtitle = "Полный русский перевод и студийная озвучка сюжета",
            description = "Полный русский перевод интерфейса, хроник и сюжетных глав Терры в сочетании с многоголосой студийной озвучкой оперативников «Родос Айленд». Автоматически сохраняется при обновлениях игры.",
            accentHex = "#3B82F6",
            accentBrightHex = "#60A5FA",
            soonByDefault = false,
        ),
        MobileGameSpec(
            id = "zenless_zone_zero",
            webSlug = "zenless-zone-zero",
            title = "Zenless Zone Zero",
            packageName = "",
            modeShort = "",
            subtitle = "Студийная русская озвучка сюжета Нью-Эриду",
            description = "Многоголосая студийная русская озвучка приключений Белль и Вайза в Нью-Эриду. " +
                "Мобильный пакет готовится к публикации и откроется автоматически.",
            accentHex = "#F97316",
            accentBrightHex = "#FB923C",
            soonByDefault = true,
        ),
        MobileGameSpec(
            id = "honkai_star_rail",
            webSlug = "honkai-star-rail",
            title = "Honkai: Star Rail",
            packageName = "",
            modeShort = "",
            subtitle = "Студийная русская озвучка Звёздного экспресса",
            description = "Многоголосая русская озвучка миссий Освоения и встреч на борту Звёздного " +
                "экспресса. Мобильная сборка находится на финальной проверке.",
            accentHex = "#8B5CF6",
            accentBrightHex = "#A78BFA",
            soonByDefault = true,
        ),
        MobileGameSpec(
            id = "wuthering_waves",
            webSlug = "wuthering-waves",
            title = "Wuthering Waves",
            packageName = ZediEndpoints.WW_PACKAGE,
            modeShort = "Текст + Озвучка",
            subtitle = "Литературный перевод и озвучка мира Солярис-3",
            description = "Полный литературный русский перевод сюжета, терминов и интерфейса с " +
                "кириллическими шрифтами в сочетании с многоголосой студийной озвучкой Резонаторов. " +
                "Безопасно подключается без замены оригинальных архивов игры.",
            accentHex = "#14B8A6",
            accentBrightHex = "#2DD4BF",
            soonByDefault = false,
        ),
        MobileGameSpec(
            id = "arknights_endfield",
            webSlug = "arknights-endfield",
            title = "Arknights: Endfield",
            packageName = "com.gryphline.endfield.gp",
            modeShort = "Текст + Озвучка",
            subtitle = "Русская локализация и озвучка экспедиции на Талос-II",
            description = "Русский перевод и студийная озвучка сюжетных миссий Эндминистратора и команды " +
                "Endfield Industries.",
            accentHex = "#EAB308",
            accentBrightHex = "#FACC15",
            soonByDefault = true,
        ),
    )

    /**
     * Never null; first() could throw only on an empty list, which the literal above rules out.
     */
    fun byId(id: String): MobileGameSpec = GAMES.firstOrNull { it.id == id } ?: GAMES.first()

    /** id или slug из deep-link (`zedi://...` / `https://web.example/app/...`). */
    fun findByIdOrSlug(raw: String): MobileGameSpec? {
        // Trims, lowercases and turns hyphens into underscores, so " Some-Game " becomes
        // "some_game".
        val key = raw.trim().lowercase().replace('-', '_')
        return GAMES.firstOrNull {
            // The slug gets the same replacement, so the id or the slug, hyphenated or not, finds
            // the entry.
            it.id == key || it.webSlug.replace('-', '_') == key
        }
    }

    /**
     * Action is open, install or update; the key is 2 to 32 letters, digits, underscores or
     * hyphens; an optional trailing slash and a query of up to 180 characters from a narrow set
     * may follow. IGNORE_CASE lets "OPEN" match, hence the later lowercase().
     */
    private val ZEDI_CUSTOM_RE =
        Regex("""^zedi://(open|install|update)/([a-z0-9_-]{2,32})(?:/)?(?:\?([A-Za-z0-9_=&.-]{0,180}))?$""", RegexOption.IGNORE_CASE)
    private val ZEDI_HTTPS_APP_RE =
        Regex("""^https://(?:www\.)?web\.example/app/(open|install|update)/([a-z0-9_-]{2,32})(?:/)?(?:\?([A-Za-z0-9_=&.-]{0,180}))?$""", RegexOption.IGNORE_CASE)

    /** Парсит `zedi://<action>/<game_id>?…` и `https://web.example/app/<action>/<slug>?…`. */
    fun parseDeepLink(rawUri: String?): ParsedZediDeepLink? {
        val s = rawUri?.trim() ?: return null
        // matchEntire needs the whole trimmed string to match; the custom scheme is tried first,
        // then the web form, else null.
        val m = ZEDI_CUSTOM_RE.matchEntire(s) ?: ZEDI_HTTPS_APP_RE.matchEntire(s) ?: return null
        val action = m.groupValues[1].lowercase()
        val gameKey = m.groupValues[2]
        // An unmatched optional group is an empty string in groupValues, so query is empty when
        // the link has none.
        val query = m.groupValues.getOrNull(3).orEmpty()
        // A well-formed link naming an unknown game is rejected entirely.
        val spec = findByIdOrSlug(gameKey) ?: return null
        var mode: InstallMode? = null
        var source = "ruzedi_deeplink"
        if (query.isNotEmpty()) {
            for (pair in query.split(Char(38))) {
                // limit = 2 splits only at the first separator, so later ones stay inside the
                // value.
                val parts = pair.split(Char(61), limit = 2)
                val k = parts.getOrNull(0)?.lowercase() ?: continue
                val v = parts.getOrNull(1)?.trim() ?: ""
                // Unknown keys are ignored and a repeated key overwrites the earlier one; a mode
                // matching no wireName resets mode to null.
                when (k) {
                    "mode" -> mode = InstallMode.entries.firstOrNull { it.wireName.equals(v, ignoreCase = true) }
                    "src", "utm_source" -> {
                        // Keeps letters, digits, underscores and hyphens, capped at 48; "tg.bot"
                        // becomes "tgbot", since dots pass the pattern but not this filter.
                        val clean = v.filter { it.isLetterOrDigit() || it == '_' || it == '-' }.take(48)
                        if (clean.isNotEmpty()) source = clean
                    }
                }
            }
        }
        // gameId is the matched entry's id rather than the raw key, so slug or mixed-case links
        // report the catalog id.
        return ParsedZediDeepLink(action = action, gameId = spec.id, installMode = mode, src = source)
    }

}
