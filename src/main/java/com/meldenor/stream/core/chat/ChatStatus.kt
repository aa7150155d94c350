package com.meldenor.stream.core.chat

sealed interface ChatStatus {
    data object Connecting : ChatStatus
    data object Connected : ChatStatus
    /**
     * attempt counts from 1, as produced by nextRumbleChatStatus.
     */
    data class Reconnecting(val attempt: Int) : ChatStatus
    // The channel resolves to no chat at all.
    data object NotFound : ChatStatus
    // Chat is intentionally turned off; not a chat failure.
    data object Disabled : ChatStatus
}
