package com.meldenor.stream.ui

import kotlinx.coroutines.CoroutineScope

/** Marks connected only when this collection is still for the current channel/connect generation. */
internal class TwitchConnectedTask(
    private val gen: Int,
    private val viewModel: TwitchChatViewModel,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (gen != viewModel.generation) return
        viewModel.markConnected(gen)
    }
}
