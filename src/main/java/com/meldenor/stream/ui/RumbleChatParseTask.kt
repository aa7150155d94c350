package com.meldenor.stream.ui

import com.meldenor.stream.core.chat.ChatMessage
import com.meldenor.stream.core.chat.parseRumbleChat
import kotlinx.coroutines.CoroutineScope

/** Parses a chat-history body. */
internal class RumbleChatParseTask(private val body: String) :
    suspend (CoroutineScope) -> List<ChatMessage> {
    /**
     * A task parses only the body it was built with, so each response needs a new task.
     */
    override suspend fun invoke(scope: CoroutineScope): List<ChatMessage> = parseRumbleChat(body)
}
