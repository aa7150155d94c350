/*
 * Feeds fixed chat payloads from Twitch IRC, Kick, YouTube's live chat API and Rumble into the
 * chat parsers and compares the resulting ChatMessage and ChatSegment values field by field. Where
 * a parser takes a zone, ZoneOffset.UTC pins the formatted clock strings. The trailing integers
 * passed to the parsers are counters and length or emote limits, and the expected ids show where
 * the counters surface.
 */
package com.meldenor.stream.core.chat

import java.time.ZoneOffset
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ChatParsingTest {

    @Test
    fun twitchPrivmsgGivesTagsCommandChannelAndEmoteSegments() {
        // In tag values \s decodes to a space, and emotes lists each emote id with its character
        // ranges within the trailing text.
        val irc = parseIrcLine(
            "@color=#1E90FF;display-name=Some\\sOne;emotes=25:0-4,12-16/1902:6-10;id=m-1;tmi-sent-ts=1700000000000 " +
                ":someone!someone@someone.tmi.twitch.tv PRIVMSG #meldenor :Kappa Keepo Kappa hi\r\n",
        )!!
        assertEquals("PRIVMSG", irc.command)
        assertEquals("meldenor", irc.channel)
        assertEquals("someone", irc.nick)
        assertEquals("Some One", irc.tags["display-name"])
        assertEquals("1700000000000", irc.tags["tmi-sent-ts"])
        val kappa = ChatSegment.Emote("25", "Kappa")
        val space = ChatSegment.Text(" ")
        // Ranges are inclusive: 0-4 is Kappa, 6-10 is Keepo and 12-16 is Kappa again, so positions
        // 5 and 11 become single-space text and " hi" runs from 17 on.
        assertEquals(
            listOf(kappa, space, ChatSegment.Emote("1902", "Keepo"), space, kappa, ChatSegment.Text(" hi")),
            twitchSegmentsFrom(irc.trailing!!, irc.tags["emotes"], maxLen = 500),
        )
        // Past the emote cap the code stays as text marked as coming from an emote.
        val capped = twitchSegmentsFrom(irc.trailing!!, irc.tags["emotes"], maxLen = 500, maxEmotes = 1)
        // With maxEmotes 1, only the Kappa at position 0 stays an emote, so Keepo at index 2
        // becomes text flagged fromEmote.
        assertEquals(ChatSegment.Text("Keepo", fromEmote = true), capped[2])
        // The millisecond timestamp is read in UTC and formatted as hours and minutes.
        assertEquals("22:13", formatTwitchTime("1700000000000", ZoneOffset.UTC))
        // A bare line ending parses to null rather than to an empty message.
        assertNull(parseIrcLine("\r\n"))
    }

    @Test
    fun twitchUsernoticeBecomesAnEventMessage() {
        val sub = parseIrcLine(
            "@color=;display-name=Sub;id=n-1;login=sub;msg-id=resub;system-msg=Sub\\ssubscribed\\sfor\\s3\\smonths.;" +
                "tmi-sent-ts=1700000000000 :tmi.twitch.tv USERNOTICE #meldenor :great stream",
        )!!
        // The decoded system-msg, then ": ", then the user's own text.
        val content = "Sub subscribed for 3 months.: great stream"
        // The expected time uses the default-zone overload, as the parser does, so the comparison
        // holds in any zone.
        assertEquals(
            ChatMessage(
                "n-1", "Sub", content, null, formatTwitchTime("1700000000000"), 1700000000000L,
                ChatPlatform.TWITCH, event = ChatEventKind.SUBSCRIPTION,
            ),
            parseTwitchEventFrame(sub, 7, 25, 500),
        )
        // A raid carries no id or display-name, so the id becomes twitch-event- plus the counter 7
        // and the sender comes from login.
        val raid = parseIrcLine("@login=x;msg-id=raid;system-msg=5\\sraiders\\sfrom\\sX :tmi.twitch.tv USERNOTICE #meldenor")!!
        val raidMessage = parseTwitchEventFrame(raid, 7, 25, 500)!!
        assertEquals("twitch-event-7" to "x", raidMessage.id to raidMessage.sender)
        assertEquals(ChatEventKind.RAID, raidMessage.event)
        // Other msg-id values, such as announcement, give null.
        val other = parseIrcLine("@msg-id=announcement;system-msg=hi :tmi.twitch.tv USERNOTICE #meldenor")!!
        assertNull(parseTwitchEventFrame(other, 7, 25, 500))
    }

    @Test
    fun kickChatAndEventFramesBecomeMessages() {
        val segments = "\u202E[emote:37226:KEKW] nice [emote:abc:x]".parseChatSegments(500)
        assertEquals(listOf(ChatSegment.Emote("37226", "KEKW"), ChatSegment.Text(" nice [emote:abc:x]")), segments)
        // Flattening puts each emote's name in its place.
        assertEquals("KEKW nice [emote:abc:x]", flattenText(segments))

        val gift = JSONObject(
            """{"sender":{"username":"Fan"},"gift":{"name":"Rage","amount":100},"message":"gg","created_at":"2024-01-01T00:00:00Z"}""",
        )
        // The id is kick-gift- plus the counter 3, the amount of 100 reads "100 Kicks", and
        // created_at becomes epoch milliseconds.
        assertEquals(
            ChatMessage(
                "kick-gift-3", "Fan", "Fan sent Rage · 100 Kicks: gg",
                epochMs = 1704067200000L, event = ChatEventKind.KICKS,
            ),
            parseKickEventFrame("KicksGifted", gift, 5L, 3L, 25, 500),
        )
        // The class-path event name is matched, and months fills in the text.
        val sub = parseKickEventFrame("App\\Events\\SubscriptionEvent", JSONObject("""{"username":"Al","months":3}"""), 5L, 4L, 25, 500)
        assertEquals("Al subscribed for 3 months", sub!!.content)
        // A blank username gives no message.
        assertNull(parseKickEventFrame("App\\Events\\SubscriptionEvent", JSONObject("""{"username":" "}"""), 5L, 4L, 25, 500))
        assertNull(parseKickEventFrame("Unknown", gift, 5L, 3L, 25, 500))
    }

    @Test
    fun youTubeLiveChatPageBecomesMessages() {
        val page = parseYouTubeChat(
            """{"nextPageToken":"t2","pollingIntervalMillis":5000,"items":[
              {"id":"y1","snippet":{"type":"textMessageEvent","publishedAt":"2024-01-01T00:00:00Z","displayMessage":"hello"},
               "authorDetails":{"displayName":"Ann"}},
              {"id":"y2","snippet":{"type":"newSponsorEvent","publishedAt":"2024-01-01T00:00:01Z","newSponsorDetails":{"memberLevelName":"Gold"}},
               "authorDetails":{"displayName":"Bob"}},
              {"id":"y3","snippet":{"type":"superChatEvent","displayMessage":"x"},"authorDetails":{"displayName":"C"}}]}""",
            ZoneOffset.UTC,
        )
        val yt = ChatPlatform.YOUTUBE
        // The sponsor event becomes a SUBSCRIPTION message naming the memberLevelName, while y3,
        // the superChatEvent without publishedAt, does not appear.
        assertEquals(
            YouTubeChatPage(
                listOf(
                    ChatMessage("y1", "Ann", "hello", null, "00:00", 1704067200000L, yt),
                    ChatMessage("y2", "Bob", "Bob became a Gold member", null, "00:00", 1704067201000L, yt, event = ChatEventKind.SUBSCRIPTION),
                ),
                "t2",
                5000L,
            ),
            page,
        )
        // Invalid JSON gives an empty page with no token and no interval instead of throwing.
        assertEquals(YouTubeChatPage(emptyList(), null, null), parseYouTubeChat("{not json"))
    }

    @Test
    fun rumbleChatBodyBecomesMessages() {
        val body = """{"livestreams":[{"is_live":true,"chat":{"recent_messages":[
            {"username":"Rita","text":"hey","created_on":"2024-01-01T00:00:05+00:00"},{"username":"x","text":"  "}]}}]}"""
        // The id joins rumble:, username, created_on and text with | because the payload has no
        // id; the whitespace-only message is dropped.
        assertEquals(
            listOf(
                ChatMessage(
                    "rumble:Rita|2024-01-01T00:00:05+00:00|hey", "Rita", "hey",
                    time = "00:00", epochMs = 1704067205000L, platform = ChatPlatform.RUMBLE,
                ),
            ),
            parseRumbleChat(body, ZoneOffset.UTC),
        )
        // A stream that is not live gives no messages.
        assertEquals(emptyList<ChatMessage>(), parseRumbleChat("""{"livestreams":[{"is_live":false,"chat":{}}]}"""))
    }
}
