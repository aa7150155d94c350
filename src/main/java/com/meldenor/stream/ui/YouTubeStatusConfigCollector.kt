package com.meldenor.stream.ui

import kotlinx.coroutines.flow.FlowCollector

/**
 * Stores the latest config key in [YouTubeStatusViewModel.currentConfig]
 * and re-runs reconcile.
 */
internal class YouTubeStatusConfigCollector(private val model: YouTubeStatusViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Set before reconcile so that reconcile reads the new key.
        model.currentConfig = value
        model.reconcile()
    }
}
