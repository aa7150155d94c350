package com.meldenor.stream.ui

import com.meldenor.stream.core.chat.ChatMessage
import com.meldenor.stream.core.chat.capChatRetention
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

internal class TwitchMessageAppendTask(
    private val gen: Int,
    private val viewModel: TwitchChatViewModel,
    private val chatMessage: ChatMessage,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Ignore lines from a socket whose generation is no longer current.
        if (gen != viewModel.generation) return

        viewModel.markConnected(gen)

        viewModel._messages.update { current ->
            // Dedup by message id.
            val combined = (current + chatMessage).distinctBy { it.id }
            // Cap retention so the buffer doesn't grow without bound.
            capChatRetention(combined, TwitchChatViewModel.MAX_MESSAGES)
        }
    }
}
