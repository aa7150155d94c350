package com.meldenor.stream.ui

import com.meldenor.stream.core.chat.ChannelStatus
import kotlinx.coroutines.flow.FlowCollector

internal class TwitchChannelChangeCollector(private val viewModel: TwitchChatViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        val norm = value.trim().lowercase()
        if (norm == viewModel.currentChannel) return
        viewModel.currentChannel = norm
        // A different channel is a different stream — reset status to Unknown
        // before re-running the checker.
        viewModel._channelStatus.value = ChannelStatus.Unknown
        viewModel.reconcile()
        viewModel.reconcileStatusPoll()
    }
}
