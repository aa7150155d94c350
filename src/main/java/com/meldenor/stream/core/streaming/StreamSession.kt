package com.meldenor.stream.core.streaming

import android.view.Surface
import java.io.IOException

/**
 * The streaming transport: an RTMP/RTMPS/SRT publisher.
 */
interface StreamSession {
    /** Initialise the video encoder. Returns whether it prepared. */
    @Throws(IOException::class)
    fun prepareVideo(width: Int, height: Int, bitrateBps: Int, fps: Int): Boolean

    /** Initialise the audio encoder. Returns whether it prepared. */
    @Throws(IOException::class)
    fun prepareAudio(sampleRate: Int, isStereo: Boolean, bitrateBps: Int): Boolean

    /** Open the connection and start publishing to [endpoint]. */
    fun startStream(endpoint: String)

    /** Stop publishing. */
    fun stopStream()

    /** Release all resources. */
    fun release()

    /** True while a session is live. */
    fun isStreaming(): Boolean

    /** Schedule a reconnect [delayMs] later after a drop; false when it won't retry. */
    fun retry(delayMs: Long, reason: String): Boolean

    /** Set the reconnect attempt budget. */
    fun setRetries(retries: Int)

    /** Request an upright landscape stream frame. */
    fun configureUprightLandscape()

    /** Set the video codec. */
    fun setVideoCodec(codec: VideoCodecOption)

    /** Apply a new video bitrate (bits/sec) without restarting the session. */
    fun setVideoBitrateOnFly(bitrateBps: Int)

    /** The encoder input surface for the given size, or null when unavailable. */
    fun createEncoderInputSurface(width: Int, height: Int): Surface?

    /** Set the SRT latency in microseconds. */
    fun setSrtLatency(latencyUs: Int)

    /** Per-connection SRT link snapshot. */
    fun srtLinkStats(): SrtLinkStats?

    /** True when the transport reports congestion. */
    fun hasCongestion(): Boolean

    /** Total bytes sent by the session. */
    fun bytesSent(): Long
}
