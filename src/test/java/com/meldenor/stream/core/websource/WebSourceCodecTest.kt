/*
 * Tests web source rules as pure functions: URL allow-listing, encode/parse round trips with
 * de-duplication and caps, geometry clamping and corner placement, and refusal of patches and
 * upserts. The source helper builds enabled sources with a distinct https URL per id.
 */
package com.meldenor.stream.core.websource

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WebSourceCodecTest {

    private fun source(id: String, mode: WebSourceMode = WebSourceMode.AUDIO_ONLY, url: String = "https://a.example/$id") =
        WebSource(id = id, name = id, url = url, enabled = true, mode = mode)

    @Test
    fun onlyHttpsAddressesWithAHostAreAllowed() {
        assertTrue(isAllowedWebSourceUrl(" HTTPS://alerts.example/widget?id=1 "))
        // Each refused string is passed as the assertion message, so a failing case names itself.
        listOf("", "http://a.example", "javascript:alert(1)", "intent://a.example#Intent;end", "https://", "https:///x", "https://a b")
            .forEach { assertFalse(it, isAllowedWebSourceUrl(it)) }
    }

    @Test
    fun parseDropsRefusedAndRepeatedSourcesAndKeepsTheCaps() {
        val visual = (1..6).map { source("v$it", WebSourceMode.BOTH) }
        val audio = (1..9).map { source("a$it") }
        // The stored list holds an http source first, then six visual sources, a later duplicate
        // v1 and nine audio sources. Parse keeps v1 to v4 under the visual cap of four and a1 to
        // a8 under the total of twelve. It drops the http entry and the duplicate.
        val stored = listOf(source("bad", url = "http://a.example")) + visual + source("v1", url = "https://other.example") + audio
        val parsed = WebSourceCodec.parse(WebSourceCodec.encode(stored))
        assertEquals(listOf("v1", "v2", "v3", "v4", "a1", "a2", "a3", "a4", "a5", "a6", "a7", "a8"), parsed.map { it.id })
        // The earlier v1 with mode BOTH survived, so the first occurrence of an id wins.
        assertEquals(WebSourceMode.BOTH, parsed.first().mode)
        assertEquals(emptyList<WebSource>(), WebSourceCodec.parse("not json"))
    }

    @Test
    fun geometryIsClampedAndCornersPlaceTheOverlay() {
        // A width of 4,000 becomes CANVAS_W and a height of 1 becomes MIN_SIZE. NaN x becomes 0
        // and a negative margin becomes 0.
        val s = WebSourceCodec.sanitize(source("v", WebSourceMode.BOTH).copy(widthPx = 4000, heightPx = 1, xFrac = Float.NaN, marginHpx = -5))
        assertEquals(WebSourceCodec.CANVAS_W to WebSourceCodec.MIN_SIZE, s.widthPx to s.heightPx)
        assertEquals(0f, s.xFrac)
        assertEquals(0, s.marginHpx)
        val corner = source("c", WebSourceMode.BOTH).copy(corner = OverlayCorner.BOTTOM_RIGHT, marginHpx = 24, marginVpx = 30)
        // Bottom-right x is the canvas width minus the 480-pixel width minus the margin, as a
        // fraction: (1920 − 480 − 24) / 1920. The y follows the same pattern with 1080, 270 and
        // 30.
        assertEquals((1920 - 480 - 24) / 1920f, WebSourceCodec.resolvedXFrac(corner))
        assertEquals((1080 - 270 - 30) / 1080f, WebSourceCodec.resolvedYFrac(corner))
    }

    @Test
    fun patchIsRefusedForUnknownIdsBadAddressesAndOverTheVisualCap() {
        val list = (1..4).map { source("v$it", WebSourceMode.BOTH) } + source("a")
        assertNull(WebSourceCodec.patchById(list, "x") { it })
        assertNull(WebSourceCodec.patchById(list, "a") { it.copy(url = "http://a.example") })
        // Four visual sources already exist, so turning "a" visual would exceed the cap and the
        // patch is refused.
        assertNull(WebSourceCodec.patchById(list, "a") { it.copy(mode = WebSourceMode.OPERATOR_ONLY) })
        // A tiny width is clamped up to 16 rather than refused.
        assertEquals(16, WebSourceCodec.patchById(list, "a") { it.copy(widthPx = 2) }!!.last().widthPx)
        assertNull(WebSourceCodec.upsertInto((1..12).map { source("s$it") }, source("s13")))
    }
}
