package com.meldenor.stream.core.streaming

/** SRT link health sampled from the library's stream client (see [RootEncoderStreamSession.srtLinkStats]). */
data class SrtLinkStats(val rttUs: Int, val packetsLost: Int)
