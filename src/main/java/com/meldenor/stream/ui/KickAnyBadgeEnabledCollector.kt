/*
 * Ignores each emitted flag and asks the Kick view model to reconcile its status poll instead.
 */
package com.meldenor.stream.ui

import kotlinx.coroutines.flow.FlowCollector

// Pure delegate, no own work.
internal class KickAnyBadgeEnabledCollector(
    private val model: KickChatViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        model.reconcileStatusPoll()
    }
}
