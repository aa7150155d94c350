package com.meldenor.stream.core.chat

/** One reconnect step: the attempt number and how long to wait before it. */
data class ReconnectStep(val attempt: Int, val waitMs: Long)
