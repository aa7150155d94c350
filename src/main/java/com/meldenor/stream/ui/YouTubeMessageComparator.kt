package com.meldenor.stream.ui

import com.meldenor.stream.core.chat.ChatMessage

// Oldest first; messages without a timestamp sort last.
class YouTubeMessageComparator : Comparator<ChatMessage> {
    /**
     * Ties, including two messages without a timestamp, compare equal, so a stable sort keeps
     * their order.
     */
    override fun compare(a: ChatMessage, b: ChatMessage): Int =
        compareValues(a.epochMs ?: Long.MAX_VALUE, b.epochMs ?: Long.MAX_VALUE)
}
