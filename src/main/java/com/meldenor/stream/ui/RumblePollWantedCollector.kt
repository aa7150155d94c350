package com.meldenor.stream.ui

import kotlinx.coroutines.flow.FlowCollector

internal class RumblePollWantedCollector(
    private val model: RumbleStatusViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        model.reconcileStatusPoll()
    }
}
