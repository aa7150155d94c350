/*
 * Holds a reconnect attempt count and the delay before the next attempt.
 */
package com.meldenor.stream.core.chat

data class ReconnectState(val attempt: Int, val nextDelayMs: Long)
