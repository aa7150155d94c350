package com.meldenor.stream.ui

import kotlinx.coroutines.flow.FlowCollector

/**
 * Re-runs reconcile whenever the collected switch changes.
 */
internal class YouTubeAnyBadgeEnabledCollector(private val model: YouTubeStatusViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        model.reconcile()
    }
}
