/*
 * Tests the chat helpers: merging and filtering several platforms' feeds, capping how many
 * messages are kept, reconnect backoff, text-to-speech planning, third-party emote decoration and
 * Twitch user lookup retries. Each test builds inputs with the msg helper and checks the returned
 * values. The helpers are called directly, and no test depends on another. The speech tests chain
 * calls, feeding one call's nextSeen set into the next.
 */
package com.meldenor.stream.core.chat

import com.meldenor.stream.core.chatclient.retryResolve
import com.meldenor.stream.core.chatclient.twitchUserLookup
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class ChatRulesTest {

    /**
     * epochMs is nullable so a test can build an entry with no timestamp, as the divider is.
     */
    private fun msg(id: String, epochMs: Long?, sender: String = "viewer", content: String = "hello", platform: ChatPlatform = ChatPlatform.TWITCH) =
        ChatMessage(id, sender, content, epochMs = epochMs, platform = platform)

    @Test
    fun mergeInterleavesByTimeStampsDividersAndDedupes() {
        val divider = msg("div", null).copy(isDivider = true)
        val merged = mergeChatMessages(
            kick = listOf(msg("k1", 30, platform = ChatPlatform.KICK), msg("k1", 30, platform = ChatPlatform.KICK)),
            twitch = listOf(msg("t1", 10), divider, msg("t2", 20)),
            rumble = emptyList(),
            youtube = listOf(msg("y1", 15, platform = ChatPlatform.YOUTUBE)),
        )
        // Ordered by time: t1 (10), y1 (15), then the divider, which stays just ahead of t2 (20),
        // then the single k1 (30).
        assertEquals(listOf("t1", "y1", "div", "t2", "k1"), merged.map { it.id })
        assertEquals(20L, merged[2].epochMs)
    }

    @Test
    fun hideFiltersDropBotsEmoteOnlyAndCommandsButKeepEvents() {
        val twitch = listOf(
            msg("bot", 1, sender = "Nightbot"),
            msg("cmd", 2, content = "!spin"),
            msg("emotes", 3, content = "Kappa").copy(segments = listOf(ChatSegment.Emote("25", "Kappa"))),
            msg("raid", 4, sender = "Nightbot").copy(event = ChatEventKind.RAID),
            msg("chat", 5),
        )
        val rumbleNightbot = msg("r", 6, sender = "Nightbot", platform = ChatPlatform.RUMBLE)
        // Arguments are positional (kick, twitch, rumble), so youtube falls back to its default.
        val all = mergeChatMessages(emptyList(), twitch, listOf(rumbleNightbot))
        // With every hide flag off, all five Twitch entries and the Rumble one come through.
        assertEquals(6, all.size)
        val shown = mergeChatMessages(emptyList(), twitch, listOf(rumbleNightbot), hideBots = true, hideEmoteOnly = true, hideCommands = true)
        assertEquals(listOf("raid", "chat", "r"), shown.map { it.id })
        // With hide = false the same list instance comes back, not a copy.
        assertSame(twitch, filterHiddenBots(twitch, hide = false))
    }

    @Test
    fun retentionCapsEachCategoryAndKeepsOlderEvents() {
        val event = msg("ev", 2).copy(event = ChatEventKind.GIFT)
        val messages = listOf(msg("u1", 1), event, msg("u2", 3), msg("u3", 4), msg("u4", 5))
        // With cap 2, the two newest plain messages (u3 and u4) are kept and u1 is dropped. The
        // older gift event survives because events are capped on their own. Input order is
        // preserved.
        assertEquals(listOf("ev", "u3", "u4"), capChatRetention(messages, cap = 2).map { it.id })
        // Four plain messages fit under a cap of 5, so the same list instance is returned. A cap
        // of 0 empties the list, events included.
        assertSame(messages, capChatRetention(messages, cap = 5))
        assertEquals(emptyList<ChatMessage>(), capChatRetention(messages, cap = 0))
    }

    @Test
    fun reconnectBackoffDoublesToTheCapAndResetsAfterSessions() {
        // Starting at 1000 ms with a 4000 ms ceiling, each drop doubles the wait: 1000, 2000, then
        // 4000. The attempt number rises 1, 2, 3.
        val (step1, s1) = onDrop(reconnectStart(1_000), 4_000)
        val (step2, s2) = onDrop(s1, 4_000)
        val (step3, s3) = onDrop(s2, 4_000)
        assertEquals(listOf(ReconnectStep(1, 1_000), ReconnectStep(2, 2_000), ReconnectStep(3, 4_000)), listOf(step1, step2, step3))
        assertEquals(ReconnectState(3, 4_000), s3)
        // A healthy session with the flag true resets to the start state. A 500 ms session with
        // the flag true returns the state unchanged. With the flag false, the delay returns to
        // 1000 but the attempt count stays at 3.
        assertEquals(reconnectStart(1_000), afterSession(s3, HEALTHY_SESSION_MS, true, 1_000))
        assertSame(s3, afterSession(s3, 500, true, 1_000))
        assertEquals(ReconnectState(3, 1_000), afterSession(s3, 500, false, 1_000))
        assertSame(s3, afterSession(s3, sessionHeldMs(0, 5_000), false, 1_000))
    }

    @Test
    fun ttsPlanSeedsFirstThenSpeaksOnlyFreshChat() {
        val a = msg("a", 1)
        // The first, unprimed call speaks nothing. It records every message under a "PLATFORM:id"
        // key and reports primed as true.
        val seeded = planChatTts(listOf(a), emptySet(), primed = false)
        assertEquals(ChatTtsPlan(emptyList(), setOf("TWITCH:a"), true), seeded)
        val b = msg("b", 2)
        // a was already seen and the raid is an event, so only b is spoken.
        val plan = planChatTts(listOf(a, b, msg("ev", 3).copy(event = ChatEventKind.RAID)), seeded.nextSeen, true)
        assertEquals(listOf(b), plan.toSpeak)
        assertEquals("viewer says: hello", ttsUtterance(b, skipEmotes = false, announceSender = true))
        val divider = msg("div", 4).copy(isDivider = true)
        // When a divider is in the batch, nothing is spoken, not even the fresh c.
        assertEquals(emptyList<ChatMessage>(), planChatTts(listOf(divider, msg("c", 5)), plan.nextSeen, true).toSpeak)
    }

    @Test
    fun thirdPartyEmotesDecorateMessages() {
        // The entry with an empty id is dropped. Kept ids get a "bttv:" prefix, and 7TV ids get
        // "7tv:". Text that is not JSON parses to an empty list.
        val bttv = parseBttvGlobalEmotes("""[{"id":"b1","code":"catJAM"},{"id":"","code":"bad"}]""")
        assertEquals(listOf(ThirdPartyEmote("bttv:b1", "catJAM")), bttv)
        val seventv = parseSevenTvChannelEmotes("""{"emote_set":{"emotes":[{"id":"s1","name":"catJAM"},{"id":"s2","name":"EZ"}]}}""")
        assertEquals(emptyList<ThirdPartyEmote>(), parseSevenTvGlobalEmotes("not json"))
        val emotes = mergeThirdPartyEmotes(bttv, seventv)
        val message = msg("m", 1, content = "so EZ catJAM")
        val ez = ChatSegment.Emote("7tv:s2", "EZ")
        // Both sets define catJAM, and the decorated message uses 7tv:s1, so the 7TV emote wins
        // the name clash.
        assertEquals(
            listOf(ChatSegment.Text("so "), ez, ChatSegment.Text(" "), ChatSegment.Emote("7tv:s1", "catJAM")),
            message.withThirdPartyEmotes(emotes).segments,
        )
        // With maxEmotes = 1, only the first match (EZ) becomes an emote. catJAM stays as text
        // marked fromEmote.
        assertEquals(
            listOf(ChatSegment.Text("so "), ez, ChatSegment.Text(" "), ChatSegment.Text("catJAM", fromEmote = true)),
            message.withThirdPartyEmotes(emotes, maxEmotes = 1).segments,
        )
        val event = message.copy(event = ChatEventKind.GIFT)
        // Event messages are returned untouched, as the same instance.
        assertSame(event, event.withThirdPartyEmotes(emotes))
        val cache = ThirdPartyEmoteCache()
        val first = listOf(message).withThirdPartyEmotesCached(emotes, cache)
        // A second call with the same emotes and cache returns the same decorated instance, not a
        // new one.
        assertSame(first[0], listOf(message).withThirdPartyEmotesCached(emotes, cache)[0])
    }

    @Test
    fun twitchUserLookupRetriesOnlyFailures() = runBlocking {
        // The first body is an error, which is retried. The second yields id 42.
        val bodies = ArrayDeque(listOf("""{"errors":[{"message":"x"}]}""", """{"data":{"user":{"id":"42"}}}"""))
        assertEquals("42", retryResolve(delayMs = 0) { twitchUserLookup(bodies.removeFirst()) })
        var calls = 0
        // A null user is a definite answer, not a failure, so the block runs only once and the
        // result is null.
        assertNull(retryResolve(delayMs = 0) { calls++; twitchUserLookup("""{"data":{"user":null}}""") })
        assertEquals(1, calls)
    }
}
