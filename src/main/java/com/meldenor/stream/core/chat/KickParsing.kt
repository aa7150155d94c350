/*
 * Converts raw Kick chat lines and event payloads into display data. sanitizeChat turns control
 * and invisible characters into spaces, trims, and clamps lengths. parseKickEventFrame matches an
 * event type string and builds a ChatMessage whose one-line summary comes from the kick*Text
 * helpers. It returns null for unknown types or a blank sender, so callers must handle a missing
 * message. parseChatSegments shares one character budget across all text segments and finishes
 * with trimEnds. Timestamps are parsed as ISO-8601 with an offset, and a parse failure yields null
 * rather than an exception.
 */
package com.meldenor.stream.core.chat

import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONObject

/** Max emotes per chat line and max emote name length. */
internal const val MAX_EMOTES_PER_LINE = 20
/**
 * Longer names are cut in parseChatSegments, not rejected, and the emote still counts toward the
 * per-line limit.
 */
internal const val MAX_EMOTE_NAME = 24

// Zero-width (U+200B/C), directional marks (LRM/RLM/ALM), bidi overrides,
// word-joiner + invisible operators (LRI/RLI/FSI, U+2060-U+2069), and BOM.
private val CONTROL_CHARS =
    Regex("[\\p{Cntrl}\\u0080-\\u009F\\u061C\\u200B\\u200C\\u200E\\u200F\\u202A-\\u202E\\u2060-\\u2069\\uFEFF]")
/**
 * Group 1 must be all digits, so a token like [emote:abc:x] stays plain text; group 2 stops at the
 * first closing bracket, so a name cannot contain ']'.
 */
private val EMOTE_REGEX = Regex("""\[emote:(\d+):([^\]]+)\]""")
/**
 * HH is a 24-hour clock, so an afternoon time reads 13:05 rather than 1:05.
 */
private val TIME_FMT = DateTimeFormatter.ofPattern("HH:mm")

/**
 * Replaces C0/C1 controls plus zero-width, directional and invisible chars with spaces, trims, and clamps.
 * Some control chars (BOM) have category Cf rather than Cc, so list them explicitly.
 */
internal fun String.sanitizeChat(max: Int): String =
    CONTROL_CHARS.replace(this, " ").trim().take(max)

/**
 * Returns null both for JSON null and for a value that sanitizes to blank, such as only zero-width
 * spaces, so the text helpers skip their ': message' suffix.
 */
internal fun JSONObject.optNullableString(name: String, max: Int): String? {
    if (isNull(name)) return null
    return optString(name).sanitizeChat(max).ifBlank { null }
}

/**
 * Applies the same null and blank rules as optNullableString, but does not sanitize or clamp the
 * value.
 */
internal fun optNullableRaw(obj: JSONObject, name: String): String? {
    if (obj.isNull(name)) return null
    return obj.optString(name).ifBlank { null }
}

internal fun kickRedemptionText(
    username: String,
    rewardTitle: String,
    userInput: String?,
): String {
    val base = "$username redeemed $rewardTitle"
    return if (userInput.isNullOrBlank()) base else "$base: $userInput"
}

internal fun kickGiftText(
    username: String,
    giftName: String,
    amount: Int,
    message: String?,
): String {
    // A non-positive amount drops the count entirely, and 1 takes the singular; amount 5 gives
    // 'Sam sent Rose · 5 Kicks'.
    val kicks = when {
        amount <= 0 -> null
        amount == 1 -> "1 Kick"
        else -> "$amount Kicks"
    }
    val base = kicks?.let { "$username sent $giftName · $it" } ?: "$username sent $giftName"
    return if (message.isNullOrBlank()) base else "$base: $message"
}

/** Text for a subscription celebration, with an optional shared message. */
internal fun kickCelebrationText(
    username: String,
    months: Int,
    message: String?,
): String {
    // A month count of zero or less, including a missing value passed as 0, falls back to wording
    // without a count.
    val base = when {
        months == 1 -> "$username celebrated 1 month subscribed"
        months > 1 -> "$username celebrated $months months subscribed"
        else -> "$username celebrated their subscription"
    }
    return if (message.isNullOrBlank()) base else "$base: $message"
}

internal fun kickGiftedSubText(
    gifter: String,
    count: Int,
    recipient: String?,
    lifetimeTotal: Int,
): String {
    // A count above one wins over the recipient, so only single gifts name who received them;
    // ('A', 1, 'B', 12) gives 'A gifted a sub to B · 12 total', and a lifetime total of 0 or less
    // adds no suffix.
    val base = when {
        count > 1 -> "$gifter gifted $count subs"
        recipient.isNullOrBlank() -> "$gifter gifted a sub"
        else -> "$gifter gifted a sub to $recipient"
    }
    return if (lifetimeTotal > 0) "$base · $lifetimeTotal total" else base
}

/**
 * A month count of 1 or less, including the default 0 used when the field is absent, gives the
 * plain 'subscribed' line.
 */
internal fun kickSubText(username: String, months: Int): String =
    if (months > 1) "$username subscribed for $months months" else "$username subscribed"

internal fun kickRaidText(
    hoster: String,
    viewers: Int,
    optionalMessage: String?,
): String {
    // A negative count is shown as 0, which takes the plural 'viewers'.
    val shownViewers = if (viewers < 0) 0 else viewers
    val unit = if (shownViewers == 1) "viewer" else "viewers"
    val base = "$hoster has raided with $shownViewers $unit"
    return if (optionalMessage.isNullOrBlank()) base else "$base: $optionalMessage"
}

/**
 * Builds at most one message per frame, and idSuffix is appended to a per-kind id prefix. Sender
 * names are clamped to maxName and free-text messages to maxContent. Only KicksGifted reads a time
 * from the payload; every other branch stamps nowMs.
 */
internal fun parseKickEventFrame(
    eventType: String,
    data: JSONObject,
    nowMs: Long,
    idSuffix: Long,
    maxName: Int,
    maxContent: Int,
): ChatMessage? = when (eventType) {
    "RewardRedeemedEvent" -> {
        // A blank name after sanitizing, including a missing field, discards the whole event.
        val user = data.optString("username").sanitizeChat(maxName)
        if (user.isBlank()) null
        else ChatMessage(
            id = "kick-redeem-$idSuffix",
            sender = user,
            content = kickRedemptionText(
                user,
                data.optString("reward_title").sanitizeChat(maxName).ifBlank { "a reward" },
                data.optNullableString("user_input", maxContent),
            ),
            null,
            epochMs = nowMs,
            event = ChatEventKind.REDEMPTION,
        )
    }
    "KicksGifted" -> {
        // The name sits inside a nested 'sender' object, and a missing object yields an empty
        // string, which drops the event.
        val sender = data.optJSONObject("sender")?.optString("username").orEmpty()
            .sanitizeChat(maxName)
        if (sender.isBlank()) null
        else {
            val gift = data.optJSONObject("gift")
            // Uses the payload's created_at time when it parses, otherwise nowMs.
            ChatMessage(
                id = "kick-gift-$idSuffix",
                sender = sender,
                content = kickGiftText(
                    sender,
                    gift?.optString("name").orEmpty().sanitizeChat(maxName).ifBlank { "Kicks" },
                    gift?.optInt("amount", 0) ?: 0,
                    data.optNullableString("message", maxContent),
                ),
                null,
                epochMs = parseKickTimeMs(data.optString("created_at").ifBlank { null }) ?: nowMs,
                event = ChatEventKind.KICKS,
            )
        }
    }
    "App\\Events\\SubscriptionEvent" -> {
        val user = data.optString("username").sanitizeChat(maxName)
        if (user.isBlank()) null
        else ChatMessage(
            id = "kick-sub-$idSuffix",
            sender = user,
            content = kickSubText(user, data.optInt("months", 0)),
            null,
            epochMs = nowMs,
            event = ChatEventKind.SUBSCRIPTION,
        )
    }
    "GiftedSubscriptionsEvent" -> {
        // Only the first entry of gifted_usernames is passed as the recipient, and
        // kickGiftedSubText uses it only when gifted_total is 1 or less.
        val gifter = data.optString("gifter_username").sanitizeChat(maxName)
        if (gifter.isBlank()) null
        else ChatMessage(
            id = "kick-giftsub-$idSuffix",
            sender = gifter,
            content = kickGiftedSubText(
                gifter,
                data.optInt("gifted_total", 0),
                data.optJSONArray("gifted_usernames")?.optString(0)
                    ?.sanitizeChat(maxName)?.ifBlank { null },
                data.optInt("gifter_total", 0),
            ),
            null,
            epochMs = nowMs,
            event = ChatEventKind.GIFT,
        )
    }
    "App\\Events\\StreamHostEvent" -> {
        val hoster = data.optString("host_username").sanitizeChat(maxName)
        if (hoster.isBlank()) null
        else ChatMessage(
            id = "kick-raid-$idSuffix",
            sender = hoster,
            content = kickRaidText(
                hoster,
                data.optInt("number_viewers", 0),
                data.optNullableString("optional_message", maxContent),
            ),
            null,
            epochMs = nowMs,
            event = ChatEventKind.RAID,
        )
    }
    else -> null
}

/**
 * Turns a Kick chat line with [emote:id:name] tokens into display segments.
 *
 * Only numeric emote ids become emotes; emotes beyond [maxEmotes] fall back to
 * text, emote names are clamped, and text is limited to [maxLen] characters.
 */
internal fun String.parseChatSegments(
    maxLen: Int,
    maxEmotes: Int = MAX_EMOTES_PER_LINE,
): List<ChatSegment> {
    // Control characters become spaces but are not trimmed here, so match ranges stay aligned with
    // clean; trimming happens at the end in trimEnds.
    val clean = CONTROL_CHARS.replace(this, " ")
    val out = ArrayList<ChatSegment>()
    // The budget counts characters of text segments only. Emote segments do not consume it, but
    // over-limit emote names do, because they become text.
    var budget = maxLen
    var emotesUsed = 0

    // Cuts each piece to the budget that remains. Once the budget reaches 0, all later text is
    // dropped, although emotes under the limit are still added.
    fun addText(raw: String, degraded: Boolean = false) {
        if (raw.isEmpty() || budget <= 0) return
        val safe = if (raw.length > budget) raw.take(budget) else raw
        out.add(ChatSegment.Text(safe, degraded))
        budget -= safe.length
    }

    var cursor = 0
    for (m in EMOTE_REGEX.findAll(clean)) {
        addText(clean.substring(cursor, m.range.first))
        val emoteId = m.groupValues[1]
        val name = m.groupValues[2].take(MAX_EMOTE_NAME)
        // Past maxEmotes, the token becomes its name as degraded text; with maxEmotes 20, a 21st
        // [emote:1:Hi] becomes the text 'Hi'.
        if (emotesUsed < maxEmotes) {
            out.add(ChatSegment.Emote(emoteId, name))
            emotesUsed++
        } else {
            addText(name, degraded = true)
        }
        // Moves past the closing bracket so the next text piece starts right after the token.
        cursor = m.range.last + 1
    }
    // Adds any text after the last token, or the whole line when there are no tokens.
    addText(clean.substring(cursor))
    return out.trimEnds()
}

/** Concatenated text of all segments. */
internal fun flattenText(segments: List<ChatSegment>): String =
    segments.joinToString("") { seg ->
        when (seg) {
            is ChatSegment.Text -> seg.text
            is ChatSegment.Emote -> seg.name
        }
    }

/** Trims the start of a leading and the end of a trailing text segment, dropping them if empty. */
internal fun List<ChatSegment>.trimEnds(): List<ChatSegment> {
    // Only the outer segments are trimmed, so inner whitespace and spaces beside an emote are
    // kept. An empty input is returned as is; otherwise the result is a new copy.
    if (isEmpty()) return this
    val list = toMutableList()
    val first = list.first()
    if (first is ChatSegment.Text) {
        val trimmed = first.text.trimStart()
        if (trimmed.isEmpty()) list.removeAt(0) else list[0] = first.copy(text = trimmed)
    }
    // This check is needed because removing a blank first segment may have emptied the list.
    if (list.isNotEmpty()) {
        val last = list.last()
        if (last is ChatSegment.Text) {
            val trimmed = last.text.trimEnd()
            if (trimmed.isEmpty()) list.removeAt(list.lastIndex) else list[list.lastIndex] = last.copy(text = trimmed)
        }
    }
    return list
}

/** ISO-8601 offset timestamp -> "HH:mm" in [zone], or null. */
internal fun formatKickTime(iso: String?, zone: ZoneId = ZoneId.systemDefault()): String? {
    // A string that does not parse, such as one without an offset, gives null instead of throwing.
    if (iso == null) return null
    return runCatching {
        OffsetDateTime.parse(iso).atZoneSameInstant(zone).format(TIME_FMT)
    }.getOrNull()
}

/** ISO-8601 offset timestamp -> epoch millis, or null. */
internal fun parseKickTimeMs(iso: String?): Long? {
    if (iso == null) return null
    // The instant is kept, so the offset only changes the written clock time, not the resulting
    // millis.
    return runCatching { OffsetDateTime.parse(iso).toInstant().toEpochMilli() }.getOrNull()
}
