/*
 * Runs one live stream at a time and publishes its progress through state flows. start resets the
 * retry count and totals, then calls launch. launch tears down the previous session, bumps
 * startGeneration and builds a StreamSession. startProxyIfNeeded then begins encoding either
 * directly or behind a relay or bonded sender. Connection callbacks move the state to Live and
 * start a one-second stats poll, or they send drops to onDrop, which waits for a network, retries
 * or fails. halt and tearDown undo all of it, and generation checks drop callbacks from an earlier
 * start.
 */
package com.meldenor.stream.core.streaming

import android.media.AudioDeviceInfo
import android.net.NetworkCapabilities
import android.util.Log
import com.pedro.common.ConnectChecker
import com.pedro.encoder.input.sources.audio.MicrophoneSource
import com.pedro.library.util.BitrateAdapter
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * [StreamController] over RootEncoder: one [StreamSession] per start, publishing straight to the
 * endpoint or through a local proxy (an [SrtUdpRelay] for a forced egress or a handoff, the SRTLA
 * [BondedSender] for BONDED). State changes run on the main thread; the session's [ConnectChecker]
 * callbacks are posted there.
 */
@Singleton
class RootEncoderStreamController @Inject constructor(
    private val sessionFactory: StreamSessionFactory,
    private val networkBinderFactory: NetworkBinderFactory,
    private val srtlaSenderFactory: SrtlaSenderFactory,
    private val defaultNetworkWatcher: DefaultNetworkWatcher,
    internal val mainThread: MainThreadExecutor,
    private val recordAudioPermission: RecordAudioPermission,
    micAudioSource: MicAudioSource,
) : StreamController, ConnectChecker {
    /**
     * One microphone source is shared by every session that launch creates, so its level listener
     * and mute state outlive each session.
     */
    internal val micSource = MicrophoneSource(micAudioSource.source())

    private val _state = MutableStateFlow<StreamState>(StreamState.Idle)
    override val state: StateFlow<StreamState> = _state.asStateFlow()
    private val _streamedSettings = MutableStateFlow<StreamSettings?>(null)
    override val streamedSettings: StateFlow<StreamSettings?> = _streamedSettings.asStateFlow()
    private val _streamInfo = MutableStateFlow<StreamInfo?>(null)
    override val streamInfo: StateFlow<StreamInfo?> = _streamInfo.asStateFlow()
    private val _uplinkStats = MutableStateFlow<UplinkStats?>(null)
    override val uplinkStats: StateFlow<UplinkStats?> = _uplinkStats.asStateFlow()
    internal val _bondingStats = MutableStateFlow<List<SrtlaLinkStat>>(emptyList())
    override val bondingStats: StateFlow<List<SrtlaLinkStat>> = _bondingStats.asStateFlow()
    private val _isWaitingForNetwork = MutableStateFlow(false)
    override val isWaitingForNetwork: StateFlow<Boolean> = _isWaitingForNetwork.asStateFlow()
    private val _networkLimited = MutableStateFlow(false)
    override val networkLimited: StateFlow<Boolean> = _networkLimited.asStateFlow()
    internal val _micLevel = MutableStateFlow(MicLevel.SILENT)
    override val micLevel: StateFlow<MicLevel> = _micLevel.asStateFlow()
    internal val _muted = MutableStateFlow(false)
    override val muted: StateFlow<Boolean> = _muted.asStateFlow()
    private val _encoderSurface = MutableStateFlow<EncoderSurface?>(null)
    override val encoderSurface: StateFlow<EncoderSurface?> = _encoderSurface.asStateFlow()

    /** True from a start until stop or failure, also while reconnecting or waiting for a network. */
    @Volatile internal var streaming = false

    /** Bumped by every start and stop; work posted for an earlier start is dropped. */
    internal var startGeneration = 0
    /**
     * Compared by identity in armUpstreamOutageReconnect, so a stall reported by a relay that has
     * since been replaced is ignored.
     */
    internal var srtRelay: SrtUdpRelay? = null
    private var session: StreamSession? = null
    private var bondedSender: BondedSender? = null
    private var wifiBinder: NetworkBinderHandle? = null
    private var cellularBinder: NetworkBinderHandle? = null
    /**
     * The egress the user chose; the running stream follows settings.effectiveEgress instead, and
     * setEgress keeps the binders for both.
     */
    private var egress = StreamEgress.AUTO
    private var settings = StreamSettings()
    private var label: String? = null
    /**
     * Reset by launch and set by beginEncodingOnce, so encoders are prepared once per launch.
     */
    private var encodingBegun = false
    /**
     * Inputs to shouldWaitForNetwork in onDrop, together with autoResumeArmed below.
     */
    private var reachedLiveThisSession = false
    private var autoResumeArmed = false
    /**
     * Reconnect count shown in Reconnecting. start and onConnectionSuccess reset it to 0, but a
     * resume through attemptResume keeps it.
     */
    private var attempt = 0
    private var encoderQuiesce: (() -> Boolean)? = null
    private var bitrateAdapter: BitrateAdapter? = null
    private var adaptiveEnabled = false
    private var adaptiveMinBps = 0
    private var adaptiveMaxBps = 0
    /**
     * No ceiling until setBitrateCeiling is called.
     */
    private var ceilingBps = Int.MAX_VALUE
    private var bitrateBps = 0
    private var statsPoll: MainThreadExecutor.Cancellation? = null
    private var liveSinceMs = 0L
    private var lastPollMs = 0L
    private var lastBytes = 0L
    /**
     * A value of -1 means there is no earlier loss sample, which recentLoss receives on the first
     * poll or without SRT stats.
     */
    private var lastLost = -1
    /**
     * Reset only by start, not by launch, so a stream resumed after waiting for a network keeps
     * counting its total bytes.
     */
    private var totalBytes = 0L

    init {
        // Levels are dropped while not streaming or muted. Each new reading is merged with the
        // previous one through publishMicLevel.
        micSource.setLevelListener { rms, peak ->
            if (streaming && !micSource.isMuted()) _micLevel.value = publishMicLevel(_micLevel.value, MicLevel(rms, peak))
        }
    }

    /**
     * Every public state change goes through runOnMain, so these fields are touched only on the
     * main thread.
     */
    override fun start(settings: StreamSettings, label: String?) = runOnMain {
        autoResumeArmed = false
        attempt = 0
        totalBytes = 0L
        launch(settings, label)
    }

    override fun stop() = runOnMain {
        halt()
        _state.value = StreamState.Idle
    }

    /**
     * Same as stop, but calling keepBinders with no egress releases both the Wi-Fi and the
     * cellular binder.
     */
    override fun release() = runOnMain {
        halt()
        _state.value = StreamState.Idle
        keepBinders()
    }

    override fun setEgress(egress: StreamEgress) = runOnMain {
        this.egress = egress
        // While streaming, the radio of the running egress is kept as well as the newly chosen
        // one. For example, streaming BONDED and then choosing WIFI keeps both binders.
        keepBinders(egress, if (streaming) settings.effectiveEgress else egress)
    }

    /**
     * Posts a dedicated task instead of using runOnMain.
     */
    override fun setMuted(muted: Boolean) =
        mainThread.execute(SetMutedMainTask(muted, this))

    override fun setPreferredAudioDevice(device: AudioDeviceInfo?) = runOnMain { micSource.setPreferredDevice(device) }

    /**
     * Set directly rather than on the main thread. tearDown invokes it before releasing the
     * encoder surface.
     */
    override fun setEncoderQuiesce(quiesce: (() -> Boolean)?) {
        encoderQuiesce = quiesce
    }

    override fun setAdaptiveBitrate(enabled: Boolean, minBps: Int, maxBps: Int) = runOnMain {
        adaptiveEnabled = enabled
        adaptiveMinBps = minBps
        adaptiveMaxBps = maxBps
        // Turning adaptation off drops the adapter and clears the limited flag. The bitrate
        // returns to the configured value, capped by the ceiling.
        if (!enabled) {
            bitrateAdapter = null
            _networkLimited.value = false
            applyBitrate(targetBps())
        } else if (session != null) {
            bitrateAdapter = (bitrateAdapter ?: BitrateAdapter(AdaptedBitrateListener(this)))
                .apply { setMaxBitrate(adaptiveMax()) }
            applyAdaptedBitrate(bitrateBps)
        }
    }

    override fun setBitrateCeiling(bps: Int) = runOnMain {
        ceilingBps = bps
        bitrateAdapter?.setMaxBitrate(adaptiveMax())
        // A new ceiling takes effect at once, through the adaptive clamp or the plain cap.
        if (adaptiveEnabled) applyAdaptedBitrate(bitrateBps) else applyBitrate(targetBps())
    }

    override fun onConnectionSuccess() = runOnMain {
        // A late success after stop, failure or a wait for network is ignored.
        if (!streaming) return@runOnMain
        // The adapter is reset only after a reconnect, so its history from the dropped connection
        // is discarded.
        if (attempt > 0) bitrateAdapter?.reset()
        reachedLiveThisSession = true
        attempt = 0
        liveSinceMs = nowMs()
        // These reset the poll baseline, so the first sample measures from the moment the stream
        // went live.
        lastPollMs = liveSinceMs
        lastBytes = 0L
        lastLost = -1
        _state.value = StreamState.Live(StreamStats(bitrateBps.toLong()))
        // Schedules the poll only if none is running, so a reconnect success does not start a
        // second chain.
        if (statsPoll == null) schedulePoll(startGeneration)
    }

    override fun onConnectionFailed(reason: String) = runOnMain { if (streaming) onDrop(reason) }

    override fun onNewBitrate(bitrate: Long) = runOnMain {
        // The congestion flag is false when there is no session.
        bitrateAdapter?.adaptBitrate(bitrate, session?.hasCongestion() == true)
    }

    /** Clamps an adapted bitrate to the adaptive bounds and the ceiling and hands it to the encoder. */
    internal fun applyAdaptedBitrate(bitrate: Int) {
        applyBitrate(AdaptiveBitrateBounds.clamp(bitrate, adaptiveMinBps, adaptiveMaxBps, ceilingBps))
        _networkLimited.value = AdaptiveBitrateBounds.isNetworkLimited(bitrateBps, adaptiveMaxBps, ceilingBps)
    }

    /** Prepares the encoders, hands out the encoder surface and starts publishing, once per start. */
    internal fun beginEncodingOnce(gen: Int, session: StreamSession, settings: StreamSettings, endpoint: String) {
        // Calls for an older start, or repeat calls for this start, do nothing.
        if (gen != startGeneration || encodingBegun) return
        encodingBegun = true
        // The && skips audio preparation if video fails, and an IOException also counts as not
        // prepared. Audio bitrate is converted, for example 128 kbps to 128000.
        val prepared = try {
            session.configureUprightLandscape()
            session.prepareVideo(settings.width, settings.height, bitrateBps, settings.fps) &&
                session.prepareAudio(settings.audioSampleRate, settings.audioStereo, settings.audioBitrateKbps * 1000)
        } catch (e: IOException) {
            false
        }
        if (!prepared) return fail("The encoder couldn't be prepared for ${settings.width}x${settings.height}")
        // If the session returns no input surface, encoderSurface stays null.
        _encoderSurface.value = session.createEncoderInputSurface(settings.width, settings.height)
            ?.let { EncoderSurface(it, settings.width, settings.height) }
        session.startStream(endpoint)
    }

    /** Resumes the stream once the network its egress needs is usable again. */
    internal fun attemptResume() {
        // Both the binder callback and the network watcher can call this. The first call clears
        // the flag, so any later one returns early.
        if (!_isWaitingForNetwork.value || !networkUsable()) return
        _isWaitingForNetwork.value = false
        launch(settings, label)
    }

    private fun launch(settings: StreamSettings, label: String?) {
        // Tear down first, then bump the generation, so tasks posted for the old session no longer
        // match.
        tearDown()
        val gen = ++startGeneration
        this.settings = settings
        this.label = label
        _streamedSettings.value = settings
        // Settings and info are published even when the permission check below fails.
        _streamInfo.value = StreamInfo(label, settings.codec, settings.protocol, settings.effectiveEgress == StreamEgress.BONDED)
        // fail goes through halt, which bumps startGeneration again and leaves the state Failed.
        if (!recordAudioPermission.isGranted) return fail("Streaming needs the microphone permission")
        streaming = true
        encodingBegun = false
        reachedLiveThisSession = false
        _state.value = StreamState.Connecting
        keepBinders(egress, settings.effectiveEgress)
        val session = sessionFactory.create(this, micSource).also { this.session = it }
        session.setVideoCodec(settings.codec)
        session.setRetries(MAX_RETRIES)
        // Latency in milliseconds is scaled by 1000, for example 120 becomes 120000; a value of 0
        // leaves the session default.
        if (settings.protocol == StreamProtocol.SRT && settings.srtLatencyMs > 0) session.setSrtLatency(settings.srtLatencyMs * 1000)
        bitrateBps = targetBps()
        bitrateAdapter = if (!adaptiveEnabled) null
            else BitrateAdapter(AdaptedBitrateListener(this)).apply { setMaxBitrate(adaptiveMax()) }
        // The bitrate and adapter must be set before this call, because encoding can begin inside
        // it.
        startProxyIfNeeded(gen, session, settings, settings.endpoint)
    }

    /** Publishes [endpoint] directly, or through the relay or the SRTLA bond that its egress needs. */
    private fun startProxyIfNeeded(gen: Int, session: StreamSession, settings: StreamSettings, endpoint: String) {
        val egress = settings.effectiveEgress
        // Publishes directly for any protocol other than SRT, or for SRT on AUTO without handoff.
        if (settings.protocol != StreamProtocol.SRT || (egress == StreamEgress.AUTO && !settings.srtHandoff)) {
            return BeginEncodingOnceTask(this, gen, session, settings, endpoint).invoke()
        }
        val target = SrtProxyEndpoint.parseHostPort(endpoint) ?: return fail("The SRT URL needs a host and a port")
        if (egress == StreamEgress.BONDED) {
            // Either binder may be null. Failures are posted to the main thread and honoured only
            // for this start; stats are posted as a task.
            val sender = srtlaSenderFactory.create(
                listOf(SrtlaSender.LinkBinder(wifiBinder, "Wi-Fi"), SrtlaSender.LinkBinder(cellularBinder, "Cellular")),
                { reason -> runOnMain { if (gen == startGeneration) fail(reason) } },
                { stats -> mainThread.execute(BondingStatsMainTask(this, gen, stats)) },
            ).also { bondedSender = it }
            val port = sender.start(target.host, target.port) ?: return fail("Bonding couldn't open its local port")
            sender.onUpstreamStalled = { runOnMain { if (gen == startGeneration) onDrop("No reply from the SRTLA receiver") } }
            // Encoding waits until a bonded link connects, then publishes to the bond's local port
            // instead of the real endpoint.
            sender.onLinkConnected = PostBeginEncodingOnceTask(
                this, gen, session, settings, SrtProxyEndpoint.redirectToLocalhost(endpoint, port),
            )
        } else {
            // A relay is used for a forced WIFI or CELLULAR egress, or for AUTO with handoff,
            // where forcedBinder returns null.
            val relay = SrtUdpRelay().also { srtRelay = it }
            val port = relay.start(target.host, target.port, forcedBinder(egress))
                ?: return fail("Couldn't send the stream over ${egress.name.lowercase()}: the network isn't up")
            // Callbacks are armed before encoding begins through the relay's local port.
            armUpstreamOutageReconnect(relay)
            startHandoffRelayIfEnabled(relay, settings)
            BeginEncodingOnceTask(this, gen, session, settings, SrtProxyEndpoint.redirectToLocalhost(endpoint, port))
                .invoke()
        }
    }

    /** A relay whose upstream went silent forces a reconnect; replies resuming are only logged. */
    private fun armUpstreamOutageReconnect(relay: SrtUdpRelay) {
        relay.onUpstreamStalled = { runOnMain { if (streaming && srtRelay === relay) onDrop("No reply from the SRT server") } }
        relay.onUpstreamRecovered = {
            mainThread.execute(UpstreamRecoveredMainTask(this, relay))
        }
    }

    /** With handoff on, the relay's upstream follows the device's default network. */
    private fun startHandoffRelayIfEnabled(relay: SrtUdpRelay, settings: StreamSettings) {
        // Runs only for AUTO with handoff, because a forced egress stays on its binder.
        if (!settings.srtHandoff || settings.effectiveEgress != StreamEgress.AUTO) return
        defaultNetworkWatcher.start { network ->
            mainThread.execute(HandoffRebindMainTask(this, relay, network))
        }
    }

    /** A drop: wait for a usable network, else reconnect while the retries last, else fail. */
    private fun onDrop(reason: String) {
        // Waiting takes precedence. Otherwise session.retry decides whether a reconnect is
        // scheduled or the stream fails.
        if (shouldWaitForNetwork(reachedLiveThisSession, autoResumeArmed, networkUsable())) return enterWaitingForNetwork(reason)
        val session = session ?: return
        // Retries are limited by MAX_RETRIES, set in launch. Each accepted retry bumps attempt.
        if (session.retry(RETRY_DELAY_MS, reason)) _state.value = StreamState.Reconnecting(reason, ++attempt) else fail(reason)
    }

    private fun enterWaitingForNetwork(reason: String) {
        Log.i(TAG, "no usable network — waiting to resume ($reason)")
        autoResumeArmed = true
        // tearDown leaves streaming true and keeps settings and label, so attemptResume can call
        // launch with them.
        tearDown()
        _isWaitingForNetwork.value = true
        _state.value = StreamState.Reconnecting(reason, attempt)
        // Either radio gaining validated internet, or the default network watcher, triggers
        // attemptResume.
        listOfNotNull(wifiBinder, cellularBinder).forEach { it.onValidatedInternet = { runOnMain { attemptResume() } } }
        val armed = defaultNetworkWatcher.awaitUsableNetwork {
            mainThread.execute(AttemptResumeMainTask(this))
        }
        // If the watcher can't arm, nothing would ever resume, so the stream fails instead.
        if (!armed) fail(reason)
    }

    private fun networkUsable(): Boolean = egressNetworkUsable(
        settings.effectiveEgress,
        defaultNetworkWatcher.hasUsableNetwork(),
        forcedBinder(settings.effectiveEgress)?.isValidatedInternet,
        listOfNotNull(wifiBinder, cellularBinder).any { it.isValidatedInternet },
    )

    private fun forcedBinder(egress: StreamEgress): NetworkBinderHandle? = when (egress) {
        StreamEgress.WIFI -> wifiBinder
        StreamEgress.CELLULAR -> cellularBinder
        else -> null
    }

    /** Keeps the radios that [wanted] egresses bind to requested, so they are up when a stream starts. */
    private fun keepBinders(vararg wanted: StreamEgress) {
        // BONDED needs both radios, so it keeps both binders.
        val wifi = wanted.any { it == StreamEgress.WIFI || it == StreamEgress.BONDED }
        val cellular = wanted.any { it == StreamEgress.CELLULAR || it == StreamEgress.BONDED }
        wifiBinder = keep(wifiBinder, wifi, NetworkCapabilities.TRANSPORT_WIFI, "Wi-Fi")
        cellularBinder = keep(cellularBinder, cellular, NetworkCapabilities.TRANSPORT_CELLULAR, "Cellular")
    }

    private fun keep(binder: NetworkBinderHandle?, wanted: Boolean, transport: Int, label: String): NetworkBinderHandle? {
        // An existing binder is kept as is. A missing one is created and requested, and one that
        // is not wanted is released.
        if (wanted) return binder ?: networkBinderFactory.create(transport, label).also { it.request() }
        binder?.release()
        return null
    }

    private fun fail(reason: String) {
        Log.w(TAG, "stream failed: $reason")
        halt()
        _state.value = StreamState.Failed(reason)
    }

    private fun halt() {
        // Bumping the generation drops posted resumes, polls and proxy callbacks of this start.
        startGeneration++
        streaming = false
        autoResumeArmed = false
        _isWaitingForNetwork.value = false
        tearDown()
    }

    /** Ends the session and its proxy; the settings stay for a resume. */
    private fun tearDown() {
        statsPoll?.cancel()
        statsPoll = null
        defaultNetworkWatcher.stop()
        // The encoder is quiesced before its surface is released; the flow is cleared afterwards
        // whether or not a surface existed.
        _encoderSurface.value?.let {
            encoderQuiesce?.invoke()
            it.surface.release()
        }
        _encoderSurface.value = null
        session?.let {
            // stopStream runs only if the session is streaming, but release always runs.
            if (it.isStreaming()) it.stopStream()
            it.release()
        }
        session = null
        srtRelay?.stop()
        srtRelay = null
        bondedSender?.stop()
        bondedSender = null
        bitrateAdapter = null
        _uplinkStats.value = null
        _bondingStats.value = emptyList()
        _networkLimited.value = false
        _micLevel.value = MicLevel.SILENT
    }

    /**
     * For example, 4500 kbps gives 4500000 bps; with adaptation off and a ceiling of 3000000, the
     * result is 3000000.
     */
    private fun targetBps(): Int {
        val configured = settings.videoBitrateKbps * 1000
        return if (adaptiveEnabled) AdaptiveBitrateBounds.clamp(configured, adaptiveMinBps, adaptiveMaxBps, ceilingBps)
            else configured.coerceAtMost(ceilingBps)
    }

    private fun adaptiveMax(): Int = AdaptiveBitrateBounds.effectiveMaxBps(adaptiveMaxBps, ceilingBps)

    private fun applyBitrate(bps: Int) {
        bitrateBps = bps
        session?.setVideoBitrateOnFly(bps)
    }

    private fun schedulePoll(gen: Int) {
        // The generation check stops a poll from a torn-down start running against a newer
        // session.
        statsPoll = mainThread.executeDelayed(STATS_INTERVAL_MS) { if (gen == startGeneration) pollStats(gen) }
    }

    /** Samples the uplink once a second while streaming: rate, RTT and loss, or the bond's aggregate. */
    private fun pollStats(gen: Int) {
        val session = session ?: return
        val now = nowMs()
        val bytes = session.bytesSent()
        // Rate comes from the byte delta over the elapsed time since the last poll.
        val kbps = sendKbps(lastBytes, bytes, now - lastPollMs)
        totalBytes = accumulateTotal(totalBytes, lastBytes, bytes)
        val link = if (settings.protocol == StreamProtocol.SRT) session.srtLinkStats() else null
        val lost = recentLoss(lastLost, link?.packetsLost)
        lastBytes = bytes
        // Stored as -1 when there are no SRT stats, so the next loss sample has no baseline.
        lastLost = link?.packetsLost ?: -1
        lastPollMs = now
        // A bonded stream reports the bond's aggregate, which can be null, instead of the
        // session's own figures.
        _uplinkStats.value = if (settings.effectiveEgress == StreamEgress.BONDED) {
            bondedUplink(_bondingStats.value)?.copy(totalBytes = totalBytes)
        } else {
            UplinkStats(kbps, link?.let { saneRttMs(it.rttUs) }, lost, totalBytes = totalBytes)
        }
        // Only a Live state is refreshed with rate and uptime, so Reconnecting is not overwritten.
        if (_state.value is StreamState.Live) _state.value = StreamState.Live(StreamStats(kbps * 1000L, now - liveSinceMs))
        // The poll reschedules itself; the chain ends when the generation changes or tearDown
        // cancels it.
        schedulePoll(gen)
    }

    private fun runOnMain(block: () -> Unit) = mainThread.execute(RunOnMainTask(block))

    /**
     * Uses nanoTime so intervals are unaffected by changes to the wall clock.
     */
    private fun nowMs(): Long = System.nanoTime() / 1_000_000L

    private companion object {
        const val TAG = "MeldeNorStream"
        const val MAX_RETRIES = 3
        const val RETRY_DELAY_MS = 2_000L
        const val STATS_INTERVAL_MS = 1_000L
    }
}
