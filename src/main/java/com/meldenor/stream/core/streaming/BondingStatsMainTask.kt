package com.meldenor.stream.core.streaming

/** Publishes bonding stats, but only while the same start generation is still streaming. */
internal class BondingStatsMainTask(
    private val controller: RootEncoderStreamController,
    private val gen: Int,
    private val stats: List<SrtlaLinkStat>,
) : () -> Unit {
    override fun invoke() {
        // Stats posted by the sender of an earlier start are dropped.
        if (controller.streaming && controller.startGeneration == gen) {
            controller._bondingStats.value = stats
        }
    }
}
