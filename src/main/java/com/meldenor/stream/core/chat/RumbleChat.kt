package com.meldenor.stream.core.chat

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

private const val MAX_CONTENT = 500
private const val MAX_NAME = 40

private val CLOCK_FMT = DateTimeFormatter.ofPattern("HH:mm")

/**
 * Parses one Rumble live-chat poll into display messages.
 *
 * Never throws: a null or blank payload, a missing live stream or chat object, or any parse failure yields an empty
 * list. A single malformed entry is skipped without dropping the others.
 */
fun parseRumbleChat(json: String?, zone: ZoneId = ZoneId.systemDefault()): List<ChatMessage> {
    // A null or blank payload returns before parsing, so no exception is raised for the common
    // empty poll.
    if (json.isNullOrBlank()) return emptyList()
    return runCatching {
        val root = JSONObject(json)
        // return@runCatching makes emptyList() the lambda's result, so it is a normal empty return
        // and not a caught failure.
        val stream = firstLiveStream(root) ?: return@runCatching emptyList()
        val chat = stream.optJSONObject("chat") ?: return@runCatching emptyList()
        parseMessages(chat.optJSONArray("recent_messages"), zone)
    }.getOrElse { emptyList() }
}

/**
 * The first channel entry reported live, or null. Accepts `livestreams` as an array or a single object, falling back
 * to `latest_livestream`; a missing or offline entry yields null.
 */
fun firstLiveStream(root: JSONObject): JSONObject? {
    val candidates = when {
        // An array is checked first; entries that are not objects are skipped by mapNotNull
        // instead of failing the poll.
        root.optJSONArray("livestreams") != null -> root.getJSONArray("livestreams").let { arr ->
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
        }
        root.optJSONObject("livestreams") != null -> listOf(root.getJSONObject("livestreams"))
        root.optJSONObject("latest_livestream") != null -> listOf(root.getJSONObject("latest_livestream"))
        else -> emptyList()
    }
    // A missing is_live counts as offline, so an entry without the flag is never selected.
    return candidates.firstOrNull { it.optBoolean("is_live", false) }
}

/**
 * Parses a `recent_messages` array into messages, skipping any entry without text or that fails to parse instead of
 * rendering an empty row. A missing array yields an empty list.
 */
private fun parseMessages(arr: JSONArray?, zone: ZoneId): List<ChatMessage> {
    if (arr == null) return emptyList()
    val out = ArrayList<ChatMessage>(arr.length())
    for (i in 0 until arr.length()) {
        val obj = arr.optJSONObject(i) ?: continue
        // Each entry is parsed under its own runCatching, so one bad message drops only itself.
        runCatching { parseMessage(obj, zone) }.getOrNull()?.let(out::add)
    }
    return out
}

private fun parseMessage(obj: JSONObject, zone: ZoneId): ChatMessage? {
    // Sanitizing runs before the emptiness check, so text made only of control or zero-width
    // characters is dropped.
    val text = obj.readString("text")?.let { sanitize(it, MAX_CONTENT) }.orEmpty()
    if (text.isEmpty()) return null
    val name = obj.readString("username")?.let { sanitize(it, MAX_NAME) }?.ifBlank { "?" } ?: "?"
    val createdOn = obj.readString("created_on")
    val sentAtMs = parseChannelStartMs(createdOn)
    // Use the message id when present, else a key built from name, a 40-char timestamp prefix and text so repeated
    // polls of the same message produce the same id.
    val id = obj.readString("id") ?: "rumble:$name|${(createdOn ?: "").take(40)}|$text"
    return ChatMessage(
        id = id,
        sender = name,
        content = text,
        time = sentAtMs?.let { formatRumbleClock(it, zone) },
        epochMs = sentAtMs,
        platform = ChatPlatform.RUMBLE,
        segments = listOf(ChatSegment.Text(text)),
    )
}

private fun formatRumbleClock(epochMs: Long, zone: ZoneId): String =
    Instant.ofEpochMilli(epochMs).atZone(zone).format(CLOCK_FMT)

/**
 * Java's \p{Cntrl} covers only ASCII controls, so the C1 range, zero-width and bidi characters are
 * listed explicitly.
 */
private val CONTROL_CHARS = Regex("[\\p{Cntrl}\\u0080-\\u009F\\u061C\\u200B\\u200C\\u200E\\u200F\\u202A-\\u202E\\u2060-\\u2069\\uFEFF]")

/** Replaces control/zero-width/bidi characters with spaces, trims, then caps length. */
private fun sanitize(value: String, max: Int): String =
    CONTROL_CHARS.replace(value, " ").trim().take(max)

/** Reads a string field, treating null, absent, or blank as "not present". */
private fun JSONObject.readString(key: String): String? =
    if (has(key) && !isNull(key)) optString(key, "").takeIf { it.isNotBlank() } else null
