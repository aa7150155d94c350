/*
 * Lookup result with three outcomes: found value, not found, or failed.
 */
package com.meldenor.stream.core.chatclient

sealed interface IdLookup<out T> {
    data class Found<T>(val value: T) : IdLookup<T>
    data object NotFound : IdLookup<Nothing>
    data object Failed : IdLookup<Nothing>
}
