package com.meldenor.stream.ui

import com.meldenor.stream.core.chat.IrcMessage
import com.meldenor.stream.core.chat.capChatRetention
import com.meldenor.stream.core.chat.parseTwitchEventFrame
import com.meldenor.stream.core.chat.twitchGiftIsRedundant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

internal class TwitchEventAppendTask(
    private val gen: Int,
    private val viewModel: TwitchChatViewModel,
    private val msg: IrcMessage,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (gen != viewModel.generation) return
        viewModel.markConnected(gen)
        if (twitchGiftIsRedundant(msg, viewModel.twitchGiftOrigins)) return
        val m = parseTwitchEventFrame(
            msg,
            viewModel.fallbackId.getAndIncrement(),
            TwitchChatViewModel.MAX_NAME,
            TwitchChatViewModel.MAX_CONTENT,
        ) ?: return
        // Append, keep the first message per id, then trim to the retention cap.
        viewModel._messages.update { existing ->
            capChatRetention((existing + m).distinctBy { it.id }, TwitchChatViewModel.MAX_MESSAGES)
        }
    }
}
