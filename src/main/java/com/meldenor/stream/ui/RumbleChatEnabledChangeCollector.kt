package com.meldenor.stream.ui

import kotlinx.coroutines.flow.FlowCollector

internal class RumbleChatEnabledChangeCollector(
    private val model: RumbleStatusViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // When disabled, drop the messages and mark the history for a fresh fetch.
        if (value) return
        // Only disabling has an effect. The list is cleared and history is marked to be fetched
        // again.
        model._messages.value = emptyList()
        model.historyPending = true
    }
}
