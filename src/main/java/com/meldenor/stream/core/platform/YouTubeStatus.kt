package com.meldenor.stream.core.platform

import com.meldenor.stream.core.chat.ChannelStatus
import com.meldenor.stream.core.chat.parseChannelStartMs
import org.json.JSONObject

/**
 * Pure helper: map a YouTube JSON body with an `items` array into a [ChannelStatus].
 *
 * * First item's `liveStreamingDetails` has `actualStartTime` and no `actualEndTime` →
 *   [ChannelStatus.Live] with `viewerCount` from `concurrentViewers` if present.
 * * Empty `items`, no `liveStreamingDetails`, or anything else → [ChannelStatus.Offline].
 * * `json` null/blank, malformed JSON, or absent `items` → null.
 */
fun parseYouTubeStatus(json: String?): ChannelStatus? {
    if (json.isNullOrBlank()) return null
    return try {
        val root = JSONObject(json)
        // No items array returns null (unknown), while an empty array means Offline.
        val items = root.optJSONArray("items") ?: return null
        if (items.length() == 0) return ChannelStatus.Offline
        val first = items.optJSONObject(0) ?: return ChannelStatus.Offline
        val details = first.optJSONObject("liveStreamingDetails") ?: return ChannelStatus.Offline
        val actualEndTime = details.readString("actualEndTime")
        val actualStartTime = details.readString("actualStartTime")
        // A finished broadcast keeps its start time and gains an end time, so Live needs a start
        // and no end.
        if (actualStartTime == null || actualEndTime != null) return ChannelStatus.Offline
        // A missing or non-numeric count leaves viewers null; the stream still reports Live.
        val viewerCount = details.readString("concurrentViewers")?.toIntOrNull()
        val startMs = parseChannelStartMs(actualStartTime)
        return ChannelStatus.Live(
            viewers = viewerCount,
            startedAtMs = startMs,
        )
    } catch (_: Throwable) {
        null
    }
}

/** org.json's `optString("missing")` returns "" — surface only present, non-blank values. */
private fun JSONObject.readString(key: String): String? =
    if (has(key) && !isNull(key)) optString(key, "").ifBlank { null } else null
