package com.meldenor.stream.core.platform

import com.meldenor.stream.core.chat.ChannelStatus
import java.util.Locale

/** Packed ARGB colour used for the Rumble channel badge. */
public const val RUMBLE_BADGE_ARGB: Long = 0xFF85C742L

/**
 * Builds the channel-metrics badge text: the enabled viewer/uptime segments joined by a live 🔴 /
 * offline ⚪ dot, followed by the 👍/👎 sentiment when enabled, all prefixed with [marker].
 * Returns `null` when every metric is disabled. For an offline channel [viewerPart] is `-` and
 * [uptimePart] `--:--`; `?` marks a live-but-undetermined metric or a still-unknown status.
 *
 * [nowMs] is an explicit parameter (not a system-clock read) so callers and tests control the
 * clock the uptime is measured against.
 */
public fun buildChannelBadge(
    status: ChannelStatus,
    showViewers: Boolean,
    showUptime: Boolean,
    nowMs: Long,
    marker: String,
    showSentiment: Boolean = false,
): String? {
    // Sentiment alone is enough to produce a badge; it then holds only the marker and the 👍/👎
    // pair, with no dot.
    if (!showViewers && !showUptime && !showSentiment) return null
    val parts = buildList {
        if (showViewers) add(viewerPart(status))
        if (showUptime) add(uptimePart(status, nowMs))
    }
    // A live 🔴 / offline ⚪ dot separates the metrics, keyed off the same ChannelStatus they read.
    val separator = if (status is ChannelStatus.Live) " 🔴 " else " ⚪ "
    // Sentiment is its own group, joined with " · " rather than the status dot. Example: "M 1,234
    // 🔴 1:02:05 · 👍 10 👎 2".
    val sentiment = if (showSentiment) sentimentPart(status) else null
    // Empty groups (no metrics, or sentiment disabled) are dropped before joining.
    return "$marker " + listOf(parts.joinToString(separator), sentiment)
        .filter { !it.isNullOrEmpty() }
        .joinToString(" · ")
}

/**
 * The 👍/👎 count pair. [ChannelStatus.Live] carries whatever the platform reports; the
 * offline/unknown branches mirror [viewerPart]'s `-`/`?` conventions.
 */
private fun sentimentPart(status: ChannelStatus): String {
    // Non-Live statuses leave both counts null, so sentimentCount chooses "-" or "?" from the
    // status itself.
    val likes = (status as? ChannelStatus.Live)?.likes
    val dislikes = (status as? ChannelStatus.Live)?.dislikes
    return "👍 ${sentimentCount(status, likes)} 👎 ${sentimentCount(status, dislikes)}"
}

/** [count] when present, else `-` on an offline channel and `?` while live-but-missing or unknown. */
private fun sentimentCount(status: ChannelStatus, count: Int?): String = when (status) {
    is ChannelStatus.Live -> count?.let(::formatViewerCount) ?: "?"
    ChannelStatus.Offline -> "-"
    ChannelStatus.Unknown -> "?"
}

/** The viewer-count segment: a grouped number when [ChannelStatus.Live] carries a value, `-` for an
 *  offline channel, or `?` for a live-but-undetermined count or an unknown status. */
private fun viewerPart(status: ChannelStatus): String = when (status) {
    is ChannelStatus.Live -> status.viewers?.let(::formatViewerCount) ?: "?"
    // This is an exhaustive `when` with no else branch, so a new ChannelStatus subtype fails to
    // compile until it gets a branch here.
    ChannelStatus.Offline -> "-"
    ChannelStatus.Unknown -> "?"
}

/** The uptime segment: elapsed time since [ChannelStatus.Live.startedAtMs], `--:--` for an
 *  offline channel, or `?` for a live channel whose start time is unknown or an unknown status. */
private fun uptimePart(status: ChannelStatus, nowMs: Long): String = when (status) {
    is ChannelStatus.Live -> status.startedAtMs?.let { formatChannelUptime(nowMs - it) } ?: "?"
    // The offline placeholder has the same shape as M:SS, which matches the shortest live uptime.
    ChannelStatus.Offline -> "--:--"
    ChannelStatus.Unknown -> "?"
}

/**
 * A thousands-grouped (non-negative) viewer count for the badge, pinned to [Locale.US] rather
 * than tracking [Locale.getDefault].
 */
public fun formatViewerCount(n: Int): String = String.format(Locale.US, "%,d", n.coerceAtLeast(0))

/**
 * Formats an elapsed stream duration as a wall-clock uptime: `H:MM:SS` once an hour or more,
 * otherwise `M:SS`. A negative [ms] clamps to `0:00`. Pinned to [Locale.US].
 */
public fun formatChannelUptime(ms: Long): String {
    // Division truncates toward zero, so -999 ms is already 0 and the clamp catches larger
    // negatives. Example: 3,725,000 ms is 3725 s, so h=1, m=2, s=5.
    val totalSec = (ms / 1000).coerceAtLeast(0)
    val h = totalSec / 3600
    val m = (totalSec % 3600) / 60
    val s = totalSec % 60
    // Under an hour, minutes are not zero-padded: 125,000 ms gives "2:05", and 3,725,000 ms gives
    // "1:02:05".
    return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s)
    else String.format(Locale.US, "%d:%02d", m, s)
}
