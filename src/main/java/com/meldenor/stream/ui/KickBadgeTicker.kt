package com.meldenor.stream.ui

import com.meldenor.stream.core.platform.buildChannelBadge
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits forever. It stops only when the collecting coroutine is cancelled, e.g. by flatMapLatest
 * receiving new inputs.
 */
internal class KickBadgeTicker(
    private val inp: KickChatViewModel.BadgeInputs,
) : suspend (FlowCollector<String?>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<String?>) {
        while (true) {
            collector.emit(
                buildChannelBadge(
                    inp.status,
                    inp.viewers,
                    inp.uptime,
                    System.currentTimeMillis(),
                    "K",
                ),
            )
            // Re-emit every second; the clock is re-read on each tick so the
            // displayed elapsed time stays current.
            delay(KickChatViewModel.UPTIME_TICK_MS)
        }
    }
}
