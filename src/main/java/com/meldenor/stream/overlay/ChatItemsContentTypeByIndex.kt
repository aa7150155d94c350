package com.meldenor.stream.overlay

/** Returns the content type of the item at [index] through [contentType]. */
class ChatItemsContentTypeByIndex(
    internal val contentType: (Any?) -> Any?,
    internal val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
