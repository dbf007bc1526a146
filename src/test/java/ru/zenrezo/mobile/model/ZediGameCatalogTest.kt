package ru.zenrezo.mobile.model

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZediGameCatalogTest {

    @Test
    fun deepLinksParseActionGameModeAndSource() {
        assertEquals(
            ParsedZediDeepLink("install", "arknights", InstallMode.TEXT_ONLY, "tgnews-1"),
            ZediGameCatalog.parseDeepLink("zedi://install/arknights?mode=TEXT_ONLY&src=tg.news-1"),
        )
        // A slug is mapped to the game id; with no query the mode stays null and the source default.
        assertEquals(
            ParsedZediDeepLink("open", "wuthering_waves", null, "ruzedi_deeplink"),
            ZediGameCatalog.parseDeepLink("https://www.web.example/app/OPEN/wuthering-waves/"),
        )
        // An unknown mode is dropped, utm_source counts as the source.
        assertEquals(
            ParsedZediDeepLink("update", "honkai_star_rail", null, "site"),
            ZediGameCatalog.parseDeepLink(" zedi://update/honkai_star_rail?mode=all&utm_source=site "),
        )
    }

    @Test
    fun deepLinksOutsideTheAcceptedFormsAreRejected() {
        for (raw in listOf(
            null,
            "zedi://delete/arknights",
            "zedi://open/unknown_game",
            "https://other.example/app/open/arknights",
            "http://web.example/app/open/arknights",
            "zedi://open/arknights?mode=full#x",
        )) {
            assertNull(raw, ZediGameCatalog.parseDeepLink(raw))
        }
    }

    @Test
    fun everyGameHasItsOwnAccentColoursTheConsentDialogCanParse() {
        val accents = ZediGameCatalog.GAMES.map { it.accentHex }
        assertEquals(accents.size, accents.toSet().size)
        for (spec in ZediGameCatalog.GAMES) {
            // The consent dialog builds "#4D" + accentHex without '#', so both must be #RRGGBB.
            Color.parseColor("#4D" + spec.accentHex.removePrefix("#"))
            Color.parseColor(spec.accentBrightHex)
            assertEquals(spec.id, 7, spec.accentHex.length)
        }
    }
}
