package com.meldenor.stream.core.platform

import com.meldenor.stream.core.chat.ChannelStatus
import com.meldenor.stream.core.chat.firstLiveStream
import com.meldenor.stream.core.chat.parseChannelStartMs
import org.json.JSONObject

/**
 * Maps a Rumble channel JSON payload to a [ChannelStatus], or `null` when the input is blank or
 * can't be parsed.
 *
 * A live stream entry (see [firstLiveStream]) yields [ChannelStatus.Live] with the viewer count
 * from `watching_now`, the start time from `created_on` (falling back to `created_at`), and the
 * `likes`/`dislikes` counts; each field is read independently and is `null` when absent. No live
 * entry means [ChannelStatus.Offline].
 */
public fun parseRumbleStatus(json: String?): ChannelStatus? {
    // Null or blank input returns null, not Offline, so callers can tell missing data apart from a
    // channel that isn't live.
    if (json.isNullOrBlank()) return null
    return try {
        when (val entry = firstLiveStream(JSONObject(json))) {
            null -> ChannelStatus.Offline
            else -> ChannelStatus.Live(
                viewers = entry.readCount("watching_now"),
                // Null only when both candidate keys miss.
                startedAtMs = parseChannelStartMs(entry.readString("created_on") ?: entry.readString("created_at")),
                likes = entry.readCount("likes"),
                dislikes = entry.readCount("dislikes"),
            )
        }
    } catch (e: Throwable) {
        // Any Throwable becomes null, whether from malformed JSON or from firstLiveStream.
        null
    }
}

/**
 * A present, non-null value goes through optInt, so a non-numeric value reads as 0 rather than
 * null.
 */
private fun JSONObject.readCount(key: String): Int? =
    if (has(key) && !isNull(key)) optInt(key, 0) else null

/**
 * Blank strings count as absent, so a blank created_on still falls back to created_at.
 */
private fun JSONObject.readString(key: String): String? =
    if (has(key) && !isNull(key)) optString(key, "").takeIf { it.isNotBlank() } else null
