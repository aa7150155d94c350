package com.meldenor.stream.core.streaming

/** High-level state of the publish lifecycle. */
sealed interface StreamState {
    data object Idle : StreamState
    data object Connecting : StreamState
    data class Live(val stats: StreamStats) : StreamState
    /** A recoverable drop being retried; [attempt] is the retry count. */
    data class Reconnecting(
        val reason: String,
        val attempt: Int,
    ) : StreamState
    data class Failed(val reason: String) : StreamState
}

/**
 * Connecting, Live and Reconnecting count as active. Failed counts as inactive, just like Idle.
 */
fun StreamState.isActive(): Boolean = this !is StreamState.Idle && this !is StreamState.Failed
