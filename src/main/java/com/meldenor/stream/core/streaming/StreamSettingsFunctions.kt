@file:JvmName("StreamSettingsKt")

package com.meldenor.stream.core.streaming

/** Short display label for the video codec. */
val VideoCodecOption.shortLabel: String
    get() = when (this) {
        VideoCodecOption.H264 -> "H264"
        // H265 is labelled HEVC, the other standard name for the same codec.
        VideoCodecOption.H265 -> "HEVC"
    }

/** Shape of a host or host:port endpoint. */
internal val HOST_PORT_SHAPE = Regex("""^[A-Za-z0-9._-]+(:\d+)?$""")
