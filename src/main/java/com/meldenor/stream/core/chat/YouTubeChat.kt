package com.meldenor.stream.core.chat

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pure YouTube Live Chat parsing for the native poller. No Android / network, so it is fully
 * unit-testable. Resolves the live chat id from a `videos.list` response and parses
 * `liveChatMessages.list` responses. Event types other than text messages, new members and
 * membership gifts are skipped.
 */

/**
 * Parse a `liveChatMessages.list` JSON page into a normalized [YouTubeChatPage]. Maps a `textMessageEvent`
 * to a [ChatMessage] on [ChatPlatform.YOUTUBE], a `newSponsorEvent` to a subscription [ChatMessage] and a
 * `membershipGiftingEvent` to a gift [ChatMessage]. [zone] is injectable so the clock is deterministic
 * under test. Skips unsupported types, events with no displayable text, and malformed items; never throws
 * (`runCatching` -> [EMPTY_PAGE]).
 */
internal fun parseYouTubeChat(json: String?, zone: ZoneId = ZoneId.systemDefault()): YouTubeChatPage {
    if (json.isNullOrBlank()) return EMPTY_PAGE
    return runCatching {
        val root = JSONObject(json)
        // A zero, negative or missing polling interval becomes null so the caller keeps its own
        // cadence.
        YouTubeChatPage(
            messages = parseItems(root.optJSONArray("items"), zone),
            nextPageToken = readString(root, "nextPageToken"),
            pollingIntervalMillis = root.optLong("pollingIntervalMillis", 0L).takeIf { it > 0 },
            // Set once the broadcast no longer has an active live chat.
            offlineAt = readString(root, "offlineAt"),
        )
    }.getOrDefault(EMPTY_PAGE)
}

/**
 * Parse a Google API error body and surface only the reason code (falling back to the status) that is
 * used for backoff classification.
 */
internal fun youTubeChatErrorReason(json: String?): String? {
    if (json.isNullOrBlank()) return null
    return runCatching {
        // errors[0].reason wins; if that entry exists without a reason, the elvis still falls back
        // to error.status.
        JSONObject(json).optJSONObject("error")?.let { err ->
            err.optJSONArray("errors")?.optJSONObject(0)?.let { first -> readString(first, "reason") }
                ?: readString(err, "status")
        }
    }.getOrNull()
}

/**
 * Classify a failed chat response for backoff. A null reason is [YouTubeBackoffClass.TRANSIENT]; a reason
 * mentioning quota or rate limits is [YouTubeBackoffClass.QUOTA]; any other reason is
 * [YouTubeBackoffClass.OTHER_ERROR].
 */
internal fun youTubeBackoffClass(reason: String?): YouTubeBackoffClass = when {
    reason == null -> YouTubeBackoffClass.TRANSIENT
    // Substring matching covers reason codes such as "quotaExceeded", "rateLimitExceeded" and
    // "dailyLimitExceeded".
    reason.contains("quota", ignoreCase = true) ||
        reason.contains("rateLimit", ignoreCase = true) ||
        reason.contains("dailyLimit", ignoreCase = true) -> YouTubeBackoffClass.QUOTA
    else -> YouTubeBackoffClass.OTHER_ERROR
}

/**
 * Normalize a YouTube stream reference (bare id, `?v=` URL, or youtu.be / live / embed / shorts / v path)
 * to an 11-character video id. Returns null for a channel URL, playlist, or malformed value.
 */
internal fun extractYouTubeVideoId(input: String?): String? {
    val s = input?.trim().orEmpty()
    if (s.isEmpty()) return null
    // A bare id must match the whole string, which is exactly 11 characters.
    if (VIDEO_ID.matches(s)) return s
    // The v= parameter must follow ? or &, so a key like "list=" never matches; a URL with both v=
    // and a path id returns the v= value.
    Regex("[?&]v=([A-Za-z0-9_-]{11})").find(s)?.let { return it.groupValues[1] }
    Regex("(?:youtu\\.be/|/live/|/embed/|/shorts/|/v/)([A-Za-z0-9_-]{11})").find(s)?.let { return it.groupValues[1] }
    return null
}

/**
 * Extract `items[0].liveStreamingDetails.activeLiveChatId` from a `videos.list` page, returning null
 * when the field is absent/blank or the JSON is malformed.
 */
internal fun parseActiveLiveChatId(json: String?): String? {
    if (json.isNullOrBlank()) return null
    return runCatching {
        val root = JSONObject(json)
        val first = root.optJSONArray("items")?.optJSONObject(0) ?: return@runCatching null
        readString(first.optJSONObject("liveStreamingDetails") ?: return@runCatching null, "activeLiveChatId")
    }.getOrNull()
}

// ---------------------------------------------------------------------------------------------------
// Internals
// ---------------------------------------------------------------------------------------------------

private fun parseItems(arr: JSONArray?, zone: ZoneId): List<ChatMessage> {
    if (arr == null) return emptyList()
    // Capacity is an upper bound because skipped items are not added.
    val out = ArrayList<ChatMessage>(arr.length())
    for (i in 0 until arr.length()) {
        val obj = arr.optJSONObject(i) ?: continue
        // One bad item is dropped on its own instead of failing the whole page.
        runCatching { parseItem(obj, zone) }.getOrNull()?.let(out::add)
    }
    return out
}

private fun parseItem(obj: JSONObject, zone: ZoneId): ChatMessage? {
    // A missing or mistyped nested object skips the item; other failures are caught by the per-item
    // runCatching.
    val snippet = obj.optJSONObject("snippet") ?: return null
    val author = obj.optJSONObject("authorDetails")
    // Sanitizing runs before the blank check, so a name made only of control or zero-width
    // characters also becomes "?".
    val rawDisplay = author?.let { readString(it, "displayName") }?.let { sanitize(it, MAX_NAME) }
    // A missing or blank display name falls back to "?".
    val name = rawDisplay?.takeIf { it.isNotBlank() } ?: "?"
    // The timestamp may be null; the clock string is then null as well.
    val timestamp = parseChannelStartMs(readString(snippet, "publishedAt"))
    val type = readString(snippet, "type") ?: return null
    val (prefix, kind) = when (type) {
        "textMessageEvent" -> {
            val text = readString(snippet, "displayMessage")?.let { sanitize(it, MAX_CONTENT) }.orEmpty()
            text to null
        }
        // A member joined: an announcement in the member's name, with the level when present.
        "newSponsorEvent" -> {
            val d = snippet.optJSONObject("newSponsorDetails")
            val level = d?.let { readString(it, "memberLevelName") }?.let { sanitize(it, MAX_NAME) }
            ytMembershipText(name, level) to ChatEventKind.SUBSCRIPTION
        }
        // Gifted memberships: the gift count and the optional level.
        "membershipGiftingEvent" -> {
            val d = snippet.optJSONObject("membershipGiftingDetails")
            // A non-numeric count reads as 0 and is then treated as one gift.
            val count = d?.optInt("giftMembershipsCount", 0) ?: 0
            val level = d?.let { readString(it, "giftMembershipsLevelName") }?.let { sanitize(it, MAX_NAME) }
            ytGiftMembershipText(name, count, level) to ChatEventKind.GIFT
        }
        // Unsupported (superchat, bannedUserDetails, newChatRepeater, ...) -> skip.
        else -> return null
    }
    // Only a text message with missing or blank text reaches here empty; both membership texts
    // always contain the name.
    if (prefix.isEmpty()) return null
    // Fallback id if the API omits `id`, built from author, text and timestamp.
    val id = readString(obj, "id") ?: "youtube:$name|${prefix.take(40)}|${timestamp ?: 0L}"
    val time = timestamp?.let { formatYtClock(it, zone) }
    // The message is always a single plain [ChatSegment.Text].
    return ChatMessage(
        id,
        name,
        prefix,
        null,
        time,
        timestamp,
        ChatPlatform.YOUTUBE,
        segments = listOf(ChatSegment.Text(prefix)),
        event = kind,
    )
}

/** "Name became a member" / "Name became a [Level] member" (no dangling space when no level). */
private fun ytMembershipText(name: String, level: String?): String =
    if (!level.isNullOrBlank()) "$name became a $level member" else "$name became a member"

/** "Name gifted 5 [Level] memberships" / "Name gifted 1 membership" (count <= 0 reads as a single gift). */
private fun ytGiftMembershipText(name: String, giftCount: Int, level: String?): String {
    // A missing, zero or negative count reads as one gift.
    val count = if (giftCount > 0) giftCount else 1
    val noun = if (!level.isNullOrBlank()) "$level membership" else "membership"
    // Count 5 with level "Gold" gives "Name gifted 5 Gold memberships"; count 1 with no level
    // gives "Name gifted 1 membership".
    return "$name gifted $count ${if (count == 1) noun else "${noun}s"}"
}

/** Epoch millis -> zone-aware `HH:mm` (24h). */
private fun formatYtClock(epochMs: Long, zone: ZoneId): String =
    Instant.ofEpochMilli(epochMs).atZone(zone).format(CLOCK_FMT)

/**
 * Replace control / bidi / zero-width / format characters that enable chat spoofing (tab/newline
 * injection, RLO name flips, zero-width padding) with spaces, then trim and truncate.
 */
private fun sanitize(input: String, max: Int): String = CONTROL_CHARS.replace(input, " ").trim().take(max)

/** Reads a field as a string; null when it is absent, JSON null, or blank. */
private fun readString(obj: JSONObject, name: String): String? {
    if (!obj.has(name) || obj.isNull(name)) return null
    // optString also turns a number into text, so an id of 42 reads as "42"; the isNull check
    // above keeps a JSON null from being returned as text.
    val s = obj.optString(name, "")
    return s.ifBlank { null }
}

// ---- id / wire helpers -------------------------------------------------------------------------

private val VIDEO_ID = Regex("^[A-Za-z0-9_-]{11}$")

private const val MAX_CONTENT = 500
private const val MAX_NAME = 40
private val EMPTY_PAGE = YouTubeChatPage(emptyList(), null, null)
/**
 * 24-hour clock, so a quarter past two in the afternoon prints as 14:15.
 */
private val CLOCK_FMT: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

/** Control + bidi-override + zero-width + deprecated-format + BOM chars that enable spoofing. */
private val CONTROL_CHARS = Regex("[\\p{Cntrl}\\u0080-\\u009F\\u061C\\u200B\\u200C\\u200E\\u200F\\u202A-\\u202E\\u2060-\\u2069\\uFEFF]")
