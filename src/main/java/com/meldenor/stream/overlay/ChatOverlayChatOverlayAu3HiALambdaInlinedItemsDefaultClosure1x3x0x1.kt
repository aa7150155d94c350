package com.meldenor.stream.overlay

/** Default per-item lambda for the chat list that yields null for every item. */
object ChatOverlayChatOverlayAu3HiALambdaInlinedItemsDefaultClosure1x3x0x1 : (Any?) -> Nothing? {
    override fun invoke(ignored: Any?): Nothing? = null
}
