package com.meldenor.stream.ui

import com.meldenor.stream.core.chat.ChannelStatus
import com.meldenor.stream.core.platform.buildChannelBadge
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf

/**
 * Emits the badge string for the current (channel, connected, status, prefs)
 * tuple. When uptime is on against a Live status with a start time, a
 * once-per-second ticker re-emits the badge so the displayed uptime
 * advances without re-keying the whole `flatMapLatest`. For every other
 * combination this collapses to a single emission (no ticker churn).
 */
internal class TwitchBadgeTransform :
    suspend (FlowCollector<String?>, TwitchChatViewModel.BadgeInputs) -> Unit {

    override suspend fun invoke(collector: FlowCollector<String?>, args: TwitchChatViewModel.BadgeInputs) {
        val status = args.status
        val needsBadge = args.channel.isNotBlank() && args.connected && (args.viewers || args.uptime)
        val tickerNeeded = needsBadge && args.uptime &&
            status is ChannelStatus.Live && status.startedAtMs != null
        val badgeFlow: Flow<String?> = when {
            tickerNeeded -> flow {
                while (true) {
                    emit(
                        buildChannelBadge(
                            args.status,
                            args.viewers,
                            args.uptime,
                            System.currentTimeMillis(),
                            "T",
                        ),
                    )
                    delay(TwitchChatViewModel.UPTIME_TICK_MS)
                }
            }
            needsBadge -> flowOf(
                buildChannelBadge(
                    args.status,
                    args.viewers,
                    args.uptime,
                    System.currentTimeMillis(),
                    "T",
                ),
            )
            else -> flowOf(null)
        }
        collector.emitAll(badgeFlow)
    }
}
