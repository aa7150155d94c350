@file:JvmName("StreamSessionKt")

package com.meldenor.stream.core.streaming

/** Name of the SRT client field. */
const val SRT_CLIENT_FIELD = "srtClient"
