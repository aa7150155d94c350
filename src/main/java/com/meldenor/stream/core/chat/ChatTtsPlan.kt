package com.meldenor.stream.core.chat

/** What a chat-TTS pass should speak now, plus the updated seen-set and primed flag. */
data class ChatTtsPlan(
    val toSpeak: List<ChatMessage>,
    val nextSeen: Set<String>,
    val primed: Boolean,
)
