package com.meldenor.stream.ui

import com.meldenor.stream.core.chat.ChannelStatus
import com.meldenor.stream.core.platform.buildChannelBadge
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf

/**
 * flatMapLatest step of the Kick badge flow: null without a slug or with both badge options off,
 * a per-second ticker while uptime is shown for a live channel with a known start, else one badge.
 */
internal class KickBadgeTransform :
    suspend (FlowCollector<String?>, KickChatViewModel.BadgeInputs) -> Unit {
    override suspend fun invoke(collector: FlowCollector<String?>, inputs: KickChatViewModel.BadgeInputs) {
        val status = inputs.status
        val badges: Flow<String?> = when {
            // A blank slug, or both options off, shows no badge whatever the status is.
            inputs.slug.isBlank() || (!inputs.viewers && !inputs.uptime) -> flowOf(null)
            // Ticking needs a known start time; without one there is no uptime to advance, so one
            // badge is enough.
            inputs.uptime && status is ChannelStatus.Live && status.startedAtMs != null ->
                flow(KickBadgeTicker(inputs))
            else -> flowOf(buildChannelBadge(status, inputs.viewers, inputs.uptime, System.currentTimeMillis(), "K"))
        }
        // Suspends for as long as the ticker runs.
        collector.emitAll(badges)
    }
}
