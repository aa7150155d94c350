package com.meldenor.stream.ui

import com.meldenor.stream.core.chat.ChannelStatus
import com.meldenor.stream.core.chat.ChatStatus
import kotlinx.coroutines.flow.FlowCollector

/**
 * A channel-URL change resets every piece of in-memory channel state and schedules a
 * fresh history fetch; [RumbleStatusViewModel.reconcileStatusPoll] recomputes the poll.
 */
internal class RumbleApiUrlChangeCollector(
    private val model: RumbleStatusViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        val trimmed = value.trim()
        // Trimmed values are compared, so a repeated URL or added whitespace resets nothing.
        if (trimmed == model.currentUrl) return
        model.currentUrl = trimmed
        model._channelStatus.value = ChannelStatus.Unknown
        model._messages.value = emptyList()
        model.historyPending = true
        model._chatStatus.value = ChatStatus.Disabled
        // The poll is reconciled last, after the URL and channel state have been reset.
        model.reconcileStatusPoll()
    }
}
