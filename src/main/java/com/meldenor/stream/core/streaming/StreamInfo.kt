package com.meldenor.stream.core.streaming

/**
 * Label, codec, protocol and bonded/single shape of the active stream.
 */
data class StreamInfo(
    val label: String?,
    val codec: VideoCodecOption,
    val protocol: StreamProtocol,
    val isBonded: Boolean = false,
)
