package com.meldenor.stream.core.streaming

/** Publishes bonding stats, but only while the same start generation is still streaming. */
internal class RootEncoderStreamControllerStartProxyIfNeededLambdaInlinedRunOnMainClosure1x1(
    private val controller: RootEncoderStreamController,
    private val gen: Int,
    private val stats: List<*>,
) : () -> Unit {
    override fun invoke() {
        if (controller.streaming && controller.startGeneration == gen) {
            controller._bondingStats.value = stats as List<SrtlaLinkStat>
        }
    }
}
