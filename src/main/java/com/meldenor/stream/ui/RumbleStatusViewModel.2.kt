package com.meldenor.stream.ui

/**
 * Decides whether Rumble polling should change this tick, and if so, how.
 *
 * @param urlBlank whether there is no usable chat URL.
 * @param anythingWanted whether any consumer currently wants Rumble chat or badge data.
 * @param pollActive whether polling is already running.
 * @param samePolledUrl whether the current URL matches the one being polled.
 */
fun rumblePollAction(
    urlBlank: Boolean,
    anythingWanted: Boolean,
    pollActive: Boolean,
    samePolledUrl: Boolean,
): RumblePollAction = when {
    urlBlank -> RumblePollAction.CLEAR_AND_STOP
    !anythingWanted -> RumblePollAction.STOP
    pollActive && samePolledUrl -> RumblePollAction.LEAVE
    else -> RumblePollAction.RESTART
}

/**
 * Poll interval for the Rumble status clients: [chatMs] while chat is wanted, otherwise
 * [badgeMs].
 */
fun rumbleStatusPollIntervalMs(
    chatWanted: Boolean,
    chatMs: Long,
    badgeMs: Long,
): Long = if (chatWanted) chatMs else badgeMs
