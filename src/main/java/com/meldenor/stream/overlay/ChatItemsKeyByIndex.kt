package com.meldenor.stream.overlay

/** Resolves the key of the item at [index] through [key]. */
class ChatItemsKeyByIndex(
    internal val key: (Any?) -> Any?,
    internal val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be in range, and keys must be unique within items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
