/*
 * Turning chat off clears the shown messages and marks history as pending; every emission, on or
 * off, then reconciles.
 */
package com.meldenor.stream.ui

import kotlinx.coroutines.flow.FlowCollector

internal class YouTubeChatEnabledChangeCollector(
    private val model: YouTubeChatViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value) {
            model._messages.value = emptyList()
            model.historyPending = true
        }
        model.reconcile()
    }
}
