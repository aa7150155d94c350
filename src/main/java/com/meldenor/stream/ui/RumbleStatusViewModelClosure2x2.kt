package com.meldenor.stream.ui

import kotlinx.coroutines.flow.FlowCollector

internal class RumbleStatusViewModelClosure2x2(
    private val model: RumbleStatusViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        model.reconcileStatusPoll()
    }
}
