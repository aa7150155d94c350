/*
 * Adapts RootEncoder's GenericStream to the StreamSession interface, mostly by plain delegation.
 * The stream is built with NoVideoSource, so video reaches the encoder only through the Surface
 * returned by createEncoderInputSurface. SRT latency tuning and link stats go through a lazily
 * reflected SrtStreamClient, and do nothing or return null when that lookup fails.
 */
package com.meldenor.stream.core.streaming

import android.content.Context
import android.util.Log
import android.view.Surface
import com.pedro.common.ConnectChecker
import com.pedro.common.VideoCodec
import com.pedro.encoder.input.sources.OrientationForced
import com.pedro.encoder.input.sources.audio.AudioSource
import com.pedro.encoder.input.sources.video.NoVideoSource
import com.pedro.library.generic.GenericStream
import com.pedro.library.util.streamclient.SrtStreamClient

/**
 * [StreamSession] backed by RootEncoder's [GenericStream], created without a video source; video is fed
 * through the encoder input surface.
 */
class RootEncoderStreamSession(
    context: Context,
    connectChecker: ConnectChecker,
    audioSource: AudioSource,
) : StreamSession {
    /**
     * Built with the session; every override below reaches it directly or through srtClient.
     */
    private val stream = GenericStream(context, connectChecker, NoVideoSource(), audioSource)

    override fun setVideoCodec(codec: VideoCodecOption) {
        // Any option other than H265 maps to H264.
        stream.setVideoCodec(if (codec == VideoCodecOption.H265) VideoCodec.H265 else VideoCodec.H264)
    }

    override fun prepareVideo(width: Int, height: Int, bitrateBps: Int, fps: Int): Boolean =
        stream.prepareVideo(width, height, bitrateBps, fps)

    override fun prepareAudio(sampleRate: Int, isStereo: Boolean, bitrateBps: Int): Boolean =
        stream.prepareAudio(sampleRate, isStereo, bitrateBps)

    override fun setRetries(retries: Int) {
        stream.streamClient.setReTries(retries)
    }

    // GenericStreamClient doesn't expose its SRT client, so it's read by reflection. The lookup is wrapped so a
    // change in the library's shape yields null (no SRT tuning/stats) instead of throwing.
    private val srtClient: SrtStreamClient? by lazy {
        val client = stream.streamClient
        try {
            // Reads a private field by name; the as? cast also yields null if the field holds
            // another type.
            client.javaClass.getDeclaredField(SRT_CLIENT_FIELD)
                .apply { isAccessible = true }
                .get(client) as? SrtStreamClient
        } catch (error: Throwable) {
            Log.w("MeldeNorStream", "SRT client reflection failed — RootEncoder client shape changed? (srtClient)", error)
            null
        }
    }

    override fun setSrtLatency(latencyUs: Int) {
        // Does nothing when the reflection lookup failed, because srtClient is then null.
        srtClient?.setLatency(latencyUs)
    }

    override fun bytesSent(): Long = stream.streamClient.bytesSend

    /**
     * Returns null without the SRT client; the library's rtt value is stored as rttUs.
     */
    override fun srtLinkStats(): SrtLinkStats? = srtClient?.let { SrtLinkStats(it.rtt, it.packetsLost) }

    override fun startStream(endpoint: String) = stream.startStream(endpoint)

    override fun configureUprightLandscape() {
        val gl = stream.glInterface
        // Automatic handling is turned off first so the forced landscape orientation and zero
        // rotation below are not overridden by device rotation.
        gl.setAutoHandleOrientation(false)
        gl.setStreamIsPortrait(false)
        gl.forceOrientation(OrientationForced.LANDSCAPE)
        gl.setStreamRotation(0)
    }

    override fun createEncoderInputSurface(width: Int, height: Int): Surface {
        // Sizes the encoder's SurfaceTexture buffers to the requested dimensions; each call wraps
        // the same texture in a new Surface.
        val st = stream.surfaceTexture.apply { setDefaultBufferSize(width, height) }
        return Surface(st)
    }

    override fun setVideoBitrateOnFly(bitrateBps: Int) = stream.setVideoBitrateOnFly(bitrateBps)

    override fun isStreaming(): Boolean = stream.isStreaming

    override fun stopStream() = stream.stopStream()

    /**
     * With a null streamClient this returns false.
     */
    override fun retry(delayMs: Long, reason: String): Boolean =
        stream.streamClient?.reTry(delayMs, reason, null) ?: false

    override fun hasCongestion(): Boolean = stream.streamClient?.hasCongestion() ?: false

    override fun release() = stream.release()
}
