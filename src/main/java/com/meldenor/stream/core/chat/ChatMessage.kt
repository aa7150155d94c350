/*
 * Holds one chat entry or divider; when no segments are given, the whole content becomes a single
 * plain text segment.
 */
package com.meldenor.stream.core.chat

data class ChatMessage(
    val id: String,
    val sender: String,
    val content: String,
    val colorHex: String? = null,
    val time: String? = null,
    val epochMs: Long? = null,
    val platform: ChatPlatform = ChatPlatform.KICK,
    val isDivider: Boolean = false,
    val segments: List<ChatSegment> = listOf(ChatSegment.Text(content)),
    val event: ChatEventKind? = null,
)
