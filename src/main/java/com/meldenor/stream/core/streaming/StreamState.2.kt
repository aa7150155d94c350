package com.meldenor.stream.core.streaming

fun StreamState.isActive(): Boolean = this !is StreamState.Idle && this !is StreamState.Failed
