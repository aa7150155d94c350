/*
 * Emits a channel badge string for a fixed set of badge inputs, rebuilding it with the current
 * wall-clock time on every tick.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.core.platform.buildChannelBadge
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/**
 * Per-second ticker that re-emits a fresh [buildChannelBadge]
 * output until the collector is cancelled.
 */
internal class YouTubeBadgeTicker(
    private val inputs: YouTubeStatusViewModel.BadgeInputs,
) : suspend (FlowCollector<String?>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<String?>) {
        // The loop has no exit condition, so it ends only when cancellation reaches the suspending
        // delay.
        while (true) {
            // The inputs never change, so the timestamp is the only argument that differs between
            // emissions.
            collector.emit(
                buildChannelBadge(
                    inputs.status,
                    inputs.viewers,
                    inputs.uptime,
                    System.currentTimeMillis(),
                    "Y",
                )
            )
            delay(YouTubeStatusViewModel.UPTIME_TICK_MS)
        }
    }
}
