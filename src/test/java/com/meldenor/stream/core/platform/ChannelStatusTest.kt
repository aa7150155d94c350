/*
 * Tests turning Rumble, YouTube and Twitch Helix JSON bodies into ChannelStatus values, mapping
 * Helix HTTP results, and formatting the channel badge text. Each parser returns Live, Offline or
 * null for a body it cannot use. The badge builder turns a status plus display flags into one line
 * of text.
 */
package com.meldenor.stream.core.platform

import com.meldenor.stream.core.chat.ChannelStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ChannelStatusTest {

    /**
     * Epoch milliseconds of the timestamp used in every body below (created_on, actualStartTime,
     * started_at).
     */
    private val startMs = 1704067200000L

    @Test
    fun rumbleStatusBodyBecomesChannelStatus() {
        val body = """{"livestreams":[{"is_live":true,"watching_now":42,"created_on":"2024-01-01T00:00:00+00:00","likes":7,"dislikes":1}]}"""
        // Live carries viewers, start time, likes and dislikes. is_live false gives Offline, and
        // malformed JSON gives null.
        assertEquals(ChannelStatus.Live(42, startMs, 7, 1), parseRumbleStatus(body))
        assertEquals(ChannelStatus.Offline, parseRumbleStatus("""{"livestreams":[{"is_live":false}]}"""))
        assertNull(parseRumbleStatus("{not json"))
    }

    @Test
    fun youTubeAndHelixBodiesBecomeChannelStatus() {
        val live = """{"items":[{"liveStreamingDetails":{"actualStartTime":"2024-01-01T00:00:00Z","concurrentViewers":"99"}}]}"""
        // concurrentViewers arrives as the string "99" and is read as a number. An actualEndTime
        // makes the stream Offline.
        assertEquals(ChannelStatus.Live(99, startMs), parseYouTubeStatus(live))
        val ended = """{"items":[{"liveStreamingDetails":{"actualStartTime":"2024-01-01T00:00:00Z","actualEndTime":"2024-01-01T01:00:00Z"}}]}"""
        assertEquals(ChannelStatus.Offline, parseYouTubeStatus(ended))
        // A YouTube body with no items gives null, while a Helix body with an empty data array
        // gives Offline.
        assertNull(parseYouTubeStatus("{}"))
        assertEquals(ChannelStatus.Offline, parseHelixStreamStatus("""{"data":[]}"""))
    }

    @Test
    fun helixFetchMapsResponses() = runBlocking {
        // Fake client returning a fixed response, or null to mimic a request that got no response.
        fun http(response: HttpResponse?) = object : HttpClient {
            override suspend fun get(url: String, headers: Map<String, String>) = response
        }
        val body = """{"data":[{"started_at":"2024-01-01T00:00:00Z","viewer_count":12}]}"""
        assertEquals(HelixStreamResult.Ok(ChannelStatus.Live(12, startMs)), fetchHelixStreamStatus(http(HttpResponse(200, body)), "t", "c"))
        assertEquals(HelixStreamResult.Unauthorized, fetchHelixStreamStatus(http(HttpResponse(401, null)), "t", "c"))
        // A 500 counts as a transport error even with a valid body. Only 200 is parsed, and 401
        // maps to Unauthorized.
        assertEquals(HelixStreamResult.TransportError, fetchHelixStreamStatus(http(HttpResponse(500, body)), "t", "c"))
        assertEquals(HelixStreamResult.TransportError, fetchHelixStreamStatus(http(null), "t", "c"))
    }

    @Test
    fun channelBadgeTextFollowsStatus() {
        // 1234 viewers shows as "1,234", and 3,723,000 ms shows as 1:02:03. Offline shows "-" and
        // "--:--".
        assertEquals("T 1,234 🔴 1:02:03", buildChannelBadge(ChannelStatus.Live(1234, 0L), true, true, 3_723_000L, "T"))
        assertEquals("R - ⚪ --:-- · 👍 - 👎 -", buildChannelBadge(ChannelStatus.Offline, true, true, 0L, "R", showSentiment = true))
        // With both flags false, the count and timer are left out; an unknown viewer count shows
        // "?".
        assertEquals("R 👍 ? 👎 ?", buildChannelBadge(ChannelStatus.Live(null), false, false, 0L, "R", showSentiment = true))
        // 15,000 − 10,000 = 5,000 ms, written as 0:05 when under an hour.
        assertEquals("Y ? 🔴 0:05", buildChannelBadge(ChannelStatus.Live(null, 10_000L), true, true, 15_000L, "Y"))
        assertNull(buildChannelBadge(ChannelStatus.Unknown, false, false, 0L, "T"))
    }
}
