package com.meldenor.stream.overlay

/** Default per-item lambda for the chat list that yields null for every item. */
object ChatItemsDefaultContentType : (Any?) -> Nothing? {
    /**
     * The argument is ignored, so every item gets the same null type.
     */
    override fun invoke(ignored: Any?): Nothing? = null
}
