/*
 * Stores each emitted chat config key on the view model, then reconciles.
 */
package com.meldenor.stream.ui

import kotlinx.coroutines.flow.FlowCollector

internal class YouTubeChatConfigCollector(
    private val model: YouTubeChatViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Set first so that reconcile reads the new key.
        model.currentConfig = value
        model.reconcile()
    }
}
