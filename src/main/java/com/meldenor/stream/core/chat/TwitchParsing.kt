/*
 * Turns raw Twitch IRC lines into IrcMessage values and derives chat display data from them.
 * parseIrcLine splits a line into tags, prefix nick, command, channel and trailing text, and
 * passes every tag value through unescapeTagValue. twitchSegmentsFrom cuts message text into text
 * and emote segments using the code-point offsets in the emotes tag. parseTwitchEventFrame turns
 * sub, gift and raid USERNOTICEs into ChatMessage values. twitchGiftIsRedundant relies on a set of
 * origin ids held by the caller, so a mystery-gift announcement must pass through it before its
 * single gifts can be flagged.
 */
package com.meldenor.stream.core.chat

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Each match is one character and is replaced by one space, so the replacement never shifts
 * code-point offsets.
 */
private val TWITCH_CONTROL_CHARS = Regex("[\\p{Cntrl}\\u0080-\\u009F\\u061C\\u200B\\u200C\\u200E\\u200F\\u202A-\\u202E\\u2060-\\u2069\\uFEFF]")

fun twitchEmoteUrl(id: String): String =
    "https://static-cdn.jtvnw.net/emoticons/v2/$id/default/dark/2.0"

/**
 * Parse one line of Twitch IRC: tags (with `\:`/`\\`/`\s`/`\r`/`\n` escapes), `:prefix`,
 * `COMMAND [params] [:trailing]`, `#channel` param (channel without the `#`); empty and malformed
 * lines are dropped ([null]).
 */
fun parseIrcLine(raw: String): IrcMessage? {
    // Strips any run of trailing CR/LF, so "PING\r\n" becomes "PING".
    var rest = raw.trimEnd('\r', '\n')
    if (rest.isEmpty()) return null

    val tags: Map<String, String> = if (rest.startsWith('@')) {
        val space = rest.indexOf(' ')
        // A tag block that is not followed by a space leaves no command, so the line is dropped.
        if (space < 0) return null
        val block = rest.substring(1, space)
        rest = rest.substring(space + 1).trimStart()
        parseIrcTags(block)
    } else {
        emptyMap()
    }

    val nick: String? = if (rest.startsWith(':')) {
        val space = rest.indexOf(' ')
        if (space < 0) return null
        val prefix = rest.substring(1, space)
        // "nick!user@host" gives "nick", while a bare server prefix with neither '!' nor '@' is
        // kept whole.
        val n = prefix.substringBefore('!').substringBefore('@')
        rest = rest.substring(space + 1).trimStart()
        n.ifEmpty { null }
    } else {
        null
    }

    // A line made only of tags and a prefix has no command and is dropped.
    if (rest.isEmpty()) return null

    var trailing: String? = null
    // The first " :" starts the trailing text, so "PRIVMSG #c :hi :)" gives rest "PRIVMSG #c" and
    // trailing "hi :)".
    val trailingIndex = rest.indexOf(" :")
    if (trailingIndex >= 0) {
        trailing = rest.substring(trailingIndex + 2)
        rest = rest.substring(0, trailingIndex)
    } else if (rest.startsWith(':')) {
        trailing = rest.substring(1)
        rest = ""
    }

    val items = rest.split(' ').filter { it.isNotEmpty() }
    val command = items.firstOrNull() ?: return null
    // Only parameters after the command are searched, and the first one starting with '#' wins, so
    // "#chan" gives "chan".
    val channel = items.drop(1).firstOrNull { it.startsWith('#') }?.removePrefix("#")

    return IrcMessage(
        tags = tags,
        nick = nick,
        command = command,
        channel = channel,
        trailing = trailing,
    )
}

private fun parseIrcTags(block: String): Map<String, String> {
    if (block.isEmpty()) return emptyMap()
    val out = LinkedHashMap<String, String>()
    // A key without '=' maps to "". When a key repeats, the later value wins but the key keeps its
    // first position.
    for (pair in block.split(';')) {
        if (pair.isEmpty()) continue
        val idx = pair.indexOf('=')
        if (idx < 0) {
            out[pair] = ""
        } else {
            out[pair.substring(0, idx)] = unescapeTagValue(pair.substring(idx + 1))
        }
    }
    return out
}

fun unescapeTagValue(value: String): String {
    if (!value.contains('\\')) return value
    val out = StringBuilder(value.length)
    var i = 0
    while (i < value.length) {
        val c = value[i]
        if (c == '\\' && i + 1 < value.length) {
            // An unknown escape keeps the escaped character itself, so "\a" becomes "a".
            when (val next = value[i + 1]) {
                ':' -> out.append(';')
                's' -> out.append(' ')
                'n' -> out.append('\n')
                'r' -> out.append('\r')
                '\\' -> out.append('\\')
                else -> out.append(next)
            }
            i += 2
        } else if (c == '\\') {
            i++
        } else {
            out.append(c)
            i++
        }
    }
    return out.toString()
}

/**
 * Splits [text] into segments using the Twitch `emotes` tag: `id:start-end,...` entries with inclusive
 * code-point offsets. Caps length and emote count.
 */
fun twitchSegmentsFrom(
    text: String,
    emotesTag: String?,
    maxLen: Int,
    maxEmotes: Int = MAX_EMOTES_PER_LINE,
): List<ChatSegment> {
    // The emotes tag counts offsets in code points, so the text is indexed as a code-point array
    // and not as UTF-16 chars.
    val cps = TWITCH_CONTROL_CHARS.replace(text, " ").codePoints().toArray()
    val ranges = parseEmoteRanges(emotesTag, cps.size)
    val segments = ArrayList<ChatSegment>()
    // The budget counts UTF-16 chars of text segments only. Emote segments do not use it up.
    var remaining = maxLen

    fun addText(s: String, fallback: Boolean = false) {
        if (s.isEmpty() || remaining <= 0) return
        // If the cut would end on a high surrogate, that char is dropped so a pair is never split.
        // With 3 chars left and a high surrogate third, only 2 are kept.
        val piece = if (s.length <= remaining) s else s.take(remaining).let { if (it.last().isHighSurrogate()) it.dropLast(1) else it }
        segments.add(ChatSegment.Text(piece, fromEmote = fallback))
        remaining -= piece.length
    }

    var cursor = 0
    var emotes = 0
    for (r in ranges) {
        // Ranges are sorted by start, so one that overlaps the previous emote is skipped.
        if (r.start < cursor) continue
        addText(cpSubstring(cps, cursor, r.start))
        val shortcode = cpSubstring(cps, r.start, r.endExclusive).take(MAX_EMOTE_NAME)
        // Once maxEmotes is reached, the emote's text is emitted as text marked fromEmote, and
        // that text does count against the length budget.
        if (emotes < maxEmotes && shortcode.isNotEmpty()) {
            segments.add(ChatSegment.Emote(r.id, shortcode))
            emotes++
        } else {
            addText(shortcode, fallback = true)
        }
        cursor = r.endExclusive
    }
    addText(cpSubstring(cps, cursor, cps.size))
    return segments.trimEnds()
}

private fun cpSubstring(cps: IntArray, from: Int, to: Int): String {
    if (from >= to) return ""
    return String(cps, from, to - from)
}

/**
 * The tag looks like "id:a-b,c-d/id2:e-f" with inclusive ends, so "25:0-4" on 10 code points gives
 * start 0 and endExclusive 5. Spans with no id, no start, a non-numeric bound, a reversed order or
 * an end past the text are skipped.
 */
private fun parseEmoteRanges(emotesTag: String?, textLen: Int): List<EmoteRange> {
    val tag = emotesTag?.trim().takeIf { !it.isNullOrEmpty() } ?: return emptyList()
    val ranges = ArrayList<EmoteRange>()
    for (part in tag.split('/')) {
        if (part.isEmpty()) continue
        val colon = part.indexOf(':')
        if (colon <= 0) continue
        val id = part.substring(0, colon)
        for (span in part.substring(colon + 1).split(',')) {
            val dash = span.indexOf('-')
            if (dash <= 0) continue
            val a = span.substring(0, dash).toIntOrNull() ?: continue
            val b = span.substring(dash + 1).toIntOrNull() ?: continue
            if (a < 0 || b < a || b >= textLen) continue
            ranges.add(EmoteRange(id, a, b + 1))
        }
    }
    ranges.sortBy { it.start }
    return ranges
}

private val TWITCH_TIME_FMT: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

fun formatTwitchTime(tmiSentTsMs: String?, zone: ZoneId = ZoneId.systemDefault()): String? {
    // A missing, blank or non-numeric timestamp gives null.
    val ms = tmiSentTsMs?.trim().takeIf { !it.isNullOrEmpty() }?.toLongOrNull() ?: return null
    // runCatching turns an instant outside the supported range into null.
    return runCatching {
        Instant.ofEpochMilli(ms).atZone(zone).format(TWITCH_TIME_FMT)
    }.getOrNull()
}

/**
 * Surfaces a Twitch `USERNOTICE` event (sub / re-sub / gift / raid) as a [ChatMessage], using the
 * server-composed `system-msg` tag as the message text.
 *
 * Returns null for any other notice kind, when the summary is missing or blank, or when [irc] isn't a
 * `USERNOTICE`.
 */
fun parseTwitchEventFrame(
    irc: IrcMessage,
    idSuffix: Long,
    maxName: Int,
    maxContent: Int,
): ChatMessage? {
    if (irc.command != "USERNOTICE") return null
    // Shared-chat notices carry their real kind in source-msg-id. A missing msg-id also falls back
    // to source-msg-id.
    val msgId = irc.tags["msg-id"]?.takeIf { it != "sharedchatnotice" } ?: irc.tags["source-msg-id"]
    val eventKind = when (msgId) {
        "sub", "resub" -> ChatEventKind.SUBSCRIPTION
        "subgift", "submysterygift", "anongiftpaidupgrade", "anonsubgift",
        "anonsubmysterygift", "giftpaidupgrade",
        -> ChatEventKind.GIFT
        "raid" -> ChatEventKind.RAID
        else -> return null
    }
    val rawSummary = irc.tags["system-msg"] ?: return null
    // The summary is capped before any suffix is added, then capped again after the two are
    // joined.
    var content = TWITCH_CONTROL_CHARS.replace(rawSummary, " ").trim().takeIf { it.isNotBlank() }?.take(maxContent) ?: return null
    // For subs the trailing text carries the subscriber's own message; append it after the summary.
    if (eventKind == ChatEventKind.SUBSCRIPTION) {
        val suffix = irc.trailing?.let { TWITCH_CONTROL_CHARS.replace(it, " ").trim() }?.takeIf { it.isNotBlank() }
        if (suffix != null) content = "$content: $suffix".take(maxContent)
    }
    // Prefer the display name, then the login, then the IRC prefix nick.
    val rawName = irc.tags["display-name"]?.takeIf { it.isNotBlank() }
        ?: irc.tags["login"]
        ?: irc.nick
        ?: ""
    val name = rawName.sanitizeChat(maxName).ifBlank { "?" }
    val tmi = irc.tags["tmi-sent-ts"]
    // With no server id, the fallback id is unique only as far as the caller's idSuffix values are
    // unique.
    val messageId = irc.tags["id"]?.takeIf { it.isNotBlank() } ?: "twitch-event-$idSuffix"
    return ChatMessage(
        id = messageId,
        sender = name,
        content = content,
        colorHex = irc.tags["color"]?.takeIf { it.isNotBlank() },
        time = formatTwitchTime(tmi),
        epochMs = tmi?.trim()?.toLongOrNull(),
        platform = ChatPlatform.TWITCH,
        event = eventKind,
    )
}

/**
 * True when this `USERNOTICE` is a single gift (`subgift` / `anonsubgift`) whose origin id was already
 * seen on a mystery-gift announcement. Mystery-gift announcements record their origin id in
 * [seenOrigins], evicting the oldest entry once more than [maxOrigins] are held.
 */
fun twitchGiftIsRedundant(
    irc: IrcMessage,
    seenOrigins: MutableSet<String>,
    maxOrigins: Int = 256,
): Boolean {
    if (irc.command != "USERNOTICE") return false
    val origin = irc.tags["msg-param-origin-id"]?.takeIf { it.isNotBlank() } ?: return false
    val msgId = irc.tags["msg-id"]?.takeIf { it != "sharedchatnotice" } ?: irc.tags["source-msg-id"]
    return when (msgId) {
        "submysterygift", "anonsubmysterygift" -> {
            // The set's first element is the oldest only if the set keeps insertion order. The
            // announcement itself returns false so that it is still shown.
            if (seenOrigins.add(origin) && seenOrigins.size > maxOrigins) {
                seenOrigins.remove(seenOrigins.first())
            }
            false
        }
        "subgift", "anonsubgift" -> origin in seenOrigins
        else -> false
    }
}
