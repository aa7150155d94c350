package com.meldenor.stream.core.chat

/**
 * The status + updated failure streak for one Rumble chat-poll iteration. A
 * successful fetch resets the streak and reports [ChatStatus.Connected]. A
 * failure bumps the streak; only once it reaches [decay] does the surfaced
 * status become [ChatStatus.Reconnecting] (counting attempts from 1 at the
 * first crossing) — fewer failures keep [current] untouched.
 */
fun nextRumbleChatStatus(
    current: ChatStatus,
    fetchSucceeded: Boolean,
    failureStreak: Int,
    decay: Int,
): RumbleChatPoll {
    require(decay >= 1) { "decay must be >= 1 so the first crossing yields Reconnecting(1), was $decay" }
    // Any success clears the streak, however long it was.
    if (fetchSucceeded) return RumbleChatPoll(ChatStatus.Connected, 0)
    val streak = failureStreak + 1
    // With decay 3, failures one and two keep current, the third gives Reconnecting(1), the fourth
    // Reconnecting(2).
    val status = if (streak >= decay) ChatStatus.Reconnecting(streak - decay + 1) else current
    return RumbleChatPoll(status, streak)
}
