package com.meldenor.stream.core.chat

/** One parsed `liveChatMessages.list` page: the normalized messages, the resume token, and the poll hint. */
data class YouTubeChatPage(
    val messages: List<ChatMessage>,
    /** Pass back as `pageToken` to resume without replaying; null if the response omitted it. */
    val nextPageToken: String?,
    /** Server-advised poll interval in milliseconds, or null if absent or not positive. */
    val pollingIntervalMillis: Long?,
    /** Present once the broadcast no longer has an active live chat; null otherwise. */
    val offlineAt: String? = null,
)
