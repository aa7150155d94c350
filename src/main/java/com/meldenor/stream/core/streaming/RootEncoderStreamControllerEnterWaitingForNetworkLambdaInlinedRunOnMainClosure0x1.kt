package com.meldenor.stream.core.streaming

internal class RootEncoderStreamControllerEnterWaitingForNetworkLambdaInlinedRunOnMainClosure0x1(
    private val controller: RootEncoderStreamController,
) : () -> Unit {
    override fun invoke() {
        controller.attemptResume()
    }
}
