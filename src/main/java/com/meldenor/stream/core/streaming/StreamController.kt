package com.meldenor.stream.core.streaming

import android.media.AudioDeviceInfo
import kotlinx.coroutines.flow.StateFlow

/** Controller for live streaming. */
interface StreamController {
    /** Lifecycle state of the stream. */
    val state: StateFlow<StreamState>

    /** The settings the current / most recent session was started with (null before the first start). */
    val streamedSettings: StateFlow<StreamSettings?>

    /** The label + codec of the current / most recent session (null before the first start). */
    val streamInfo: StateFlow<StreamInfo?>

    /** Live health of the uplink, polled while streaming. Null when not available. */
    val uplinkStats: StateFlow<UplinkStats?>

    /** Per-connection view of the bonded uplink: one [SrtlaLinkStat] per link. */
    val bondingStats: StateFlow<List<SrtlaLinkStat>>

    /** True while the controller is waiting for a usable network before connecting. */
    val isWaitingForNetwork: StateFlow<Boolean>

    /** Whether the network is limiting the stream, for the UI badge. */
    val networkLimited: StateFlow<Boolean>

    /** Microphone input level. */
    val micLevel: StateFlow<MicLevel>

    /** Start publishing with [settings], optionally tagged with [label]. */
    fun start(settings: StreamSettings, label: String? = null)

    /** Stop and release the session. */
    fun stop()

    /** Force-close and release the session (e.g. on app destroy). */
    fun release()

    /** Enable or disable adaptive bitrate, clamped to [minBps]..[maxBps]. */
    fun setAdaptiveBitrate(enabled: Boolean, minBps: Int, maxBps: Int)

    /** Live video bitrate cap in bits per second. */
    fun setBitrateCeiling(bps: Int)

    /** Set which egress the stream uses. */
    fun setEgress(egress: StreamEgress)

    /** Toggle mic mute; reflected in [muted]. */
    fun setMuted(muted: Boolean)

    /** Current mute state. */
    val muted: StateFlow<Boolean>

    /** Steer the audio capture to [device], or null for the default mic. */
    fun setPreferredAudioDevice(device: AudioDeviceInfo?)

    /** Register the encoder quiesce hook, or clear it with null. */
    fun setEncoderQuiesce(quiesce: (() -> Boolean)?)

    /** The encoder Surface for the unified single-encoder pipeline. */
    val encoderSurface: StateFlow<EncoderSurface?>
}
