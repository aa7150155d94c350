/*
 * Immutable snapshot of stream bitrate in bits per second and elapsed milliseconds, both
 * defaulting to zero.
 */
package com.meldenor.stream.core.streaming

data class StreamStats(val bitrateBps: Long = 0L, val elapsedMs: Long = 0L)
