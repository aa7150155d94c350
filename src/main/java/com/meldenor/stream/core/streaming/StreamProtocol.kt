package com.meldenor.stream.core.streaming

/** An ingest protocol with its URL scheme and display label. */
enum class StreamProtocol(val scheme: String, val label: String) {
    /**
     * scheme is the lowercase URL scheme; label is the display text.
     */
    RTMP("rtmp", "RTMP"),
    RTMPS("rtmps", "RTMPS"),
    SRT("srt", "SRT"),
}
