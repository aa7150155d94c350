package com.meldenor.stream.ui

import com.meldenor.stream.core.chat.ChannelStatus
import com.meldenor.stream.core.platform.buildChannelBadge
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf

/**
 * flatMapLatest step of the badge flow. When not configured or no
 * badge option is on, emits null; when uptime is on and the channel
 * is live with a known start time, emits a per-second ticker;
 * otherwise a one-shot badge.
 */
internal class YouTubeBadgeTransform :
    suspend (FlowCollector<String?>, YouTubeStatusViewModel.BadgeInputs) -> Unit {
    override suspend fun invoke(
        collector: FlowCollector<String?>,
        inputs: YouTubeStatusViewModel.BadgeInputs,
    ) {
        // The per-second ticker needs a start time to count from, so a live status without
        // startedAtMs falls through to the one-shot badge.
        val status = inputs.status
        val badges: Flow<String?> = if (inputs.configured && (inputs.viewers || inputs.uptime)) {
            if (inputs.uptime && status is ChannelStatus.Live && status.startedAtMs != null) {
                flow(YouTubeBadgeTicker(inputs))
            } else {
                // The clock is read once here, so an uptime figure in this badge stays fixed until
                // the next inputs arrive.
                flowOf(
                    buildChannelBadge(
                        inputs.status,
                        inputs.viewers,
                        inputs.uptime,
                        System.currentTimeMillis(),
                        "Y",
                    )
                )
            }
        } else {
            flowOf(null)
        }
        // As a flatMapLatest step, the next inputs cancel this emitAll, which also stops a running
        // ticker.
        collector.emitAll(badges)
    }
}
