package com.meldenor.stream.ui

import com.meldenor.stream.core.chat.ChatMessage

/** Orders messages by timestamp; messages without one sort last. */
class RumbleMessageComparator : java.util.Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int {
        val ae = a.epochMs ?: Long.MAX_VALUE
        val be = b.epochMs ?: Long.MAX_VALUE
        return ae.compareTo(be)
    }
}
