/*
 * Combines per-platform chat into one time-ordered, capped feed, and combines per-platform
 * connection states into one status. Divider times are filled in before sorting so that dividers
 * sort next to their neighbours. Deduplication and the optional bot, emote-only and command
 * filters then run in that order before the cap. Status aggregation looks only at configured
 * platforms and ranks Connected first, then Connecting, then Reconnecting, else NotFound.
 */
package com.meldenor.stream.core.chat

/**
 * Maximum entries returned; takeLast drops the oldest only after all filtering.
 */
private const val MERGED_CHAT_CAP = 120

/** Same time-based interleave for every platform (including YouTube). */
fun mergeChatMessages(
    kick: List<ChatMessage>,
    twitch: List<ChatMessage>,
    rumble: List<ChatMessage>,
    youtube: List<ChatMessage> = emptyList(),
    hideBots: Boolean = false,
    hideEmoteOnly: Boolean = false,
    hideCommands: Boolean = false,
): List<ChatMessage> {
    if (kick.isEmpty() && twitch.isEmpty() && rumble.isEmpty() && youtube.isEmpty()) {
        return emptyList()
    }
    val platforms = listOf(
        stampDividerTimes(kick),
        stampDividerTimes(twitch),
        stampDividerTimes(rumble),
        stampDividerTimes(youtube),
    )
    // sortedBy is stable, so entries with equal times keep the kick, twitch, rumble, youtube
    // order; entries still lacking epochMs sort last.
    val merged = (platforms[0] + platforms[1] + platforms[2] + platforms[3]).sortedBy { it.epochMs ?: Long.MAX_VALUE }
    // Because isDivider is part of the key, a divider and a message with the same platform and id
    // both survive; for true duplicates, the first one in sorted order wins.
    val seen = HashSet<Triple<Boolean, ChatPlatform, String>>()
    val deduped = merged
        .filter { message -> seen.add(Triple(message.isDivider, message.platform, message.id)) }
    val withoutBots = when {
        hideBots -> filterHiddenBots(deduped, hide = true)
        else -> deduped
    }
    val withoutEmoteOnly = when {
        hideEmoteOnly -> filterEmoteOnly(withoutBots, hide = true)
        else -> withoutBots
    }
    val withoutCommands = when {
        hideCommands -> filterCommands(withoutEmoteOnly, hide = true)
        else -> withoutEmoteOnly
    }
    return withoutCommands.takeLast(MERGED_CHAT_CAP)
}

/** Backfill a missing `epochMs` on dividers from the next real message's time, else the previous one's. */
private fun stampDividerTimes(list: List<ChatMessage>): List<ChatMessage> {
    if (list.isEmpty()) return list
    // Returns the input list unchanged when no divider needs a time, which avoids copying it.
    val hasDivider = list.any { it.isDivider && it.epochMs == null }
    if (!hasDivider) return list
    val out = ArrayList<ChatMessage>(list.size)
    list.forEachIndexed { index, message ->
        if (message.isDivider && message.epochMs == null) {
            // For [divider, msg@100], next is 100; for [msg@50, divider] there is no next, so prev
            // gives 50; if both are absent or null, the divider keeps null.
            val next = list.subList(index + 1, list.size).firstOrNull { !it.isDivider }?.epochMs
            val prev = list.subList(0, index).lastOrNull { !it.isDivider }?.epochMs
            val epoch = next ?: prev
            out.add(if (epoch != null) message.copy(epochMs = epoch) else message)
        } else {
            out.add(message)
        }
    }
    return out
}

fun aggregateChatStatus(
    kickStatus: ChatStatus,
    kickConfigured: Boolean,
    twitchStatus: ChatStatus,
    twitchConfigured: Boolean,
    rumbleStatus: ChatStatus,
    rumbleConfigured: Boolean,
    youtubeStatus: ChatStatus = ChatStatus.Disabled,
    youtubeConfigured: Boolean = false,
): ChatStatus {
    val linked = buildList {
        if (kickConfigured) add(kickStatus)
        if (twitchConfigured) add(twitchStatus)
        if (rumbleConfigured) add(rumbleStatus)
        if (youtubeConfigured) add(youtubeStatus)
    }
    if (linked.isEmpty()) return ChatStatus.Disabled
    return when {
        linked.any { it is ChatStatus.Connected } -> ChatStatus.Connected
        // A linked platform that reports Disabled counts as Connecting, not as a failure.
        linked.any { it is ChatStatus.Connecting || it is ChatStatus.Disabled } -> ChatStatus.Connecting
        // Reports the highest attempt number among the reconnecting platforms.
        linked.any { it is ChatStatus.Reconnecting } ->
            ChatStatus.Reconnecting(
                linked.filterIsInstance<ChatStatus.Reconnecting>().maxOf { it.attempt },
            )
        else -> ChatStatus.NotFound
    }
}
