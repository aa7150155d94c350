package com.meldenor.stream.core.chat

/**
 * One poll's outcome: the resulting [status] and the consecutive-failure streak after this poll.
 */
data class RumbleChatPoll(
    val status: ChatStatus,
    val failureStreak: Int,
)
