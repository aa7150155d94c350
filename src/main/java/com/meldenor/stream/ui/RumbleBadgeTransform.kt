package com.meldenor.stream.ui

import com.meldenor.stream.core.chat.ChannelStatus
import com.meldenor.stream.core.platform.buildChannelBadge
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf

internal class RumbleBadgeTransform :
    suspend (FlowCollector<String?>, RumbleStatusViewModel.BadgeInputs) -> Unit {
    override suspend fun invoke(
        collector: FlowCollector<String?>,
        inputs: RumbleStatusViewModel.BadgeInputs,
    ) {
        val status = inputs.status
        val badges: Flow<String?> =
            if (inputs.url.isBlank() || (!inputs.viewers && !inputs.uptime && !inputs.sentiment)) {
                flowOf(null)
            } else if (inputs.uptime && status is ChannelStatus.Live && status.startedAtMs != null) {
                // Uptime ticks locally once a second while it is enabled and the start time is known.
                flow {
                    // This loop never ends by itself. It stops only when its collecting coroutine
                    // is cancelled, which emit and delay check.
                    while (true) {
                        emit(
                            buildChannelBadge(
                                inputs.status,
                                inputs.viewers,
                                inputs.uptime,
                                System.currentTimeMillis(),
                                "R",
                                inputs.sentiment,
                            ),
                        )
                        delay(RumbleStatusViewModel.UPTIME_TICK_MS)
                    }
                }
            } else {
                // Without a known live start time, or with uptime off, the badge is built once at
                // the current time.
                flowOf(
                    buildChannelBadge(inputs.status, inputs.viewers, inputs.uptime, System.currentTimeMillis(), "R", inputs.sentiment),
                )
            }
        collector.emitAll(badges)
    }
}
