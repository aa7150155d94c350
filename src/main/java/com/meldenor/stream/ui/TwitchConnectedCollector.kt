package com.meldenor.stream.ui

import com.meldenor.stream.core.chat.ChannelStatus
import kotlinx.coroutines.flow.FlowCollector

internal class TwitchConnectedCollector(private val viewModel: TwitchChatViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value) {
            // Flag turned off: reset status to Unknown before reconciling the poller.
            viewModel._channelStatus.value = ChannelStatus.Unknown
        }
        viewModel.reconcileStatusPoll()
    }
}
