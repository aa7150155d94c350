package com.meldenor.stream.core.chat

internal data class ReconnectState(val attempt: Int, val nextDelayMs: Long)
