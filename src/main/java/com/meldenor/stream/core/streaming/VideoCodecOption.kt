package com.meldenor.stream.core.streaming

/**
 * The video codec the user has chosen, with a display [label].
 */
enum class VideoCodecOption(val label: String) {
    /**
     * Declaration order sets ordinal and entries order, so H265 comes first.
     */
    H265("H.265 / HEVC"),
    H264("H.264 / AVC"),
}
