/*
 * Checks pure rules used by the platform view models, with no Android runtime: how Kick channel
 * ids are taken from a channel JSON, when a cached Kick resolution may serve and which HTTP status
 * means not found, and which action the YouTube and Rumble polls take for a set of flags. Each
 * rule is called with literal inputs and compared with its expected result.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.settings.KickChannelIds
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PlatformRulesTest {

    @Test
    fun kickChannelIdsComeFromTheChatroomAndAreConfirmedOnlyByTheRootId() {
        // The root id (77) wins over chatroom.channel_id (78) and counts as confirmed.
        val full = JSONObject("""{"id":77,"chatroom":{"id":5001,"channel_id":78}}""")
        assertEquals(KickChannelIds("5001", "77"), parseKickChannelIdsFromRoot(full))
        assertEquals("77", confirmedKickChannelId(full))
        // With a null root id the parser falls back to chatroom.channel_id, but
        // confirmedKickChannelId returns null because only the root id confirms.
        val chatroomOnly = JSONObject("""{"id":null,"chatroom":{"id":5001,"channel_id":78}}""")
        assertEquals(KickChannelIds("5001", "78"), parseKickChannelIdsFromRoot(chatroomOnly))
        assertNull(confirmedKickChannelId(chatroomOnly))
        // No channel id anywhere still parses, with an empty channel id; a missing or null
        // chatroom id gives no result.
        assertEquals(KickChannelIds("5001", ""), parseKickChannelIdsFromRoot(JSONObject("""{"chatroom":{"id":5001}}""")))
        assertNull(parseKickChannelIdsFromRoot(JSONObject("""{"id":77,"chatroom":{"id":null}}""")))
        assertNull(parseKickChannelIdsFromRoot(JSONObject("""{"id":77}""")))
    }

    @Test
    fun kickCacheServesUnlessAConfirmedIdIsRequiredAndOnly404IsNotFound() {
        assertTrue(kickCacheUsable(confirmed = true, requireConfirmed = true))
        assertTrue(kickCacheUsable(confirmed = false, requireConfirmed = false))
        // The cache is refused only when a confirmed id is required and the cached one is not
        // confirmed.
        assertFalse(kickCacheUsable(confirmed = false, requireConfirmed = true))
        // Only 404 means the slug does not exist; 403 and 500 are other failures.
        assertTrue(kickResolveIsNotFound(404))
        assertFalse(kickResolveIsNotFound(403))
        assertFalse(kickResolveIsNotFound(500))
    }

    @Test
    fun pollActionsClearOnAMissingConfigStopWhenUnwantedAndRestartOnAChange() {
        // A true first flag clears and stops; a false second flag stops; with both last two flags
        // true the poll is left alone, and either one false restarts it.
        assertEquals(YouTubePollAction.CLEAR_AND_STOP, youTubePollAction(true, false, true, true))
        assertEquals(YouTubePollAction.STOP, youTubePollAction(false, false, true, true))
        assertEquals(YouTubePollAction.LEAVE, youTubePollAction(false, true, true, true))
        assertEquals(YouTubePollAction.RESTART, youTubePollAction(false, true, true, false))
        assertEquals(YouTubePollAction.RESTART, youTubePollAction(false, true, false, true))
        // For Rumble a true first flag clears and stops even when every other flag is true.
        assertEquals(RumblePollAction.CLEAR_AND_STOP, rumblePollAction(true, true, true, true))
        assertEquals(RumblePollAction.STOP, rumblePollAction(false, false, true, true))
        assertEquals(RumblePollAction.LEAVE, rumblePollAction(false, true, true, true))
        assertEquals(RumblePollAction.RESTART, rumblePollAction(false, true, true, false))
        // The flag picks the first interval when true and the second when false.
        assertEquals(5_000L, rumbleStatusPollIntervalMs(true, 5_000L, 60_000L))
        assertEquals(60_000L, rumbleStatusPollIntervalMs(false, 5_000L, 60_000L))
    }
}
