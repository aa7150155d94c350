package com.meldenor.stream.ui

import kotlinx.coroutines.flow.FlowCollector

internal class TwitchChatViewModelClosure3x2(private val viewModel: TwitchChatViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel.reconcileStatusPoll()
    }
}
