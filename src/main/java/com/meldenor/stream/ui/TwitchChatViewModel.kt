package com.meldenor.stream.ui

import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldenor.stream.core.chat.ChannelStatus
import com.meldenor.stream.core.chat.ChatMessage
import com.meldenor.stream.core.chat.ChatPlatform
import com.meldenor.stream.core.chat.ChatStatus
import com.meldenor.stream.core.chat.IrcMessage
import com.meldenor.stream.core.chat.ThirdPartyEmote
import com.meldenor.stream.core.chat.ThirdPartyEmoteCache
import com.meldenor.stream.core.chat.afterSession
import com.meldenor.stream.core.chat.flattenText
import com.meldenor.stream.core.chat.formatTwitchTime
import com.meldenor.stream.core.chat.onDrop
import com.meldenor.stream.core.chat.parseIrcLine
import com.meldenor.stream.core.chat.reconnectStart
import com.meldenor.stream.core.chat.resetBackoff
import com.meldenor.stream.core.chat.sanitizeChat
import com.meldenor.stream.core.chat.sessionHeldMs
import com.meldenor.stream.core.chat.twitchSegmentsFrom
import com.meldenor.stream.core.chat.withThirdPartyEmotesCached
import com.meldenor.stream.core.chatclient.ThirdPartyEmoteFetcher
import com.meldenor.stream.core.platform.buildChannelBadge
import com.meldenor.stream.settings.AppSettingsStore
import com.meldenor.stream.twitch.TwitchAuth
import com.meldenor.stream.twitch.TwitchHelix
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket

/**
 * Twitch chat reader over IRC-over-WebSocket.
 *
 * Transport: `wss://irc-ws.chat.twitch.tv:443`. OkHttp's protocol-level WebSocket ping (20s) keeps
 * the connection warm and surfaces a dead one as `onFailure`, which re-enters the reconnect state
 * machine for backoff. readTimeout(0) because a WebSocket read never times out.
 *
 * Lifecycle: the chat socket opens only while the Chat page is active AND a channel is set.
 * Channel/active changes reconcile by bumping a [generation] and re-issuing the connection loop; the
 * generation guard drops callbacks from superseded sockets so a switch can't duplicate the feed.
 */
@HiltViewModel
class TwitchChatViewModel @Inject constructor(
    private val store: AppSettingsStore,
    private val auth: TwitchAuth,
    private val helix: TwitchHelix,
    internal val thirdPartyEmoteFetcher: ThirdPartyEmoteFetcher,
) : ViewModel() {

    // RAW messages (Twitch <emote/> segments). Third-party matching is layered onto them in the
    // `messages` combine so messages can be re-resolved as emotes load.
    internal val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    internal val thirdPartyEmotes = MutableStateFlow<Map<String, ThirdPartyEmote>>(emptyMap())
    // Third-party emote matching is opt-in (persisted setting).
    private val chatThirdPartyEmotes: StateFlow<Boolean> =
        store.chatThirdPartyEmotes.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    // Per-VM memo shared across re-renders of the third-party emote matching.
    private val thirdPartyEmoteCache = ThirdPartyEmoteCache()
    /**
     * Either input changing re-resolves the whole list. A late emote load thus updates messages
     * already shown, and the cache spares unchanged ones the rework.
     */
    val messages: StateFlow<List<ChatMessage>> = combine(_messages, thirdPartyEmotes) { raw, tpe ->
        raw.withThirdPartyEmotesCached(tpe, thirdPartyEmoteCache)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _status = MutableStateFlow<ChatStatus>(ChatStatus.Disabled)
    val status: StateFlow<ChatStatus> = _status.asStateFlow()

    /** The configured Twitch channel (blank = chat disabled). */
    val channel: StateFlow<String> =
        store.twitchChannel.stateIn(viewModelScope, SharingStarted.Eagerly, "")

    /** Twitch sign-in state for the UI. */
    val authState: StateFlow<TwitchAuth.State> =
        auth.state.stateIn(viewModelScope, SharingStarted.Eagerly, TwitchAuth.State.Disconnected)

    /** True while signed in to Twitch. */
    private val connected = auth.state
        .connectedFlow()
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** Chat-bubble viewer-count toggle (persisted). Off by default. */
    val showViewerCount = store.twitchShowViewerCount.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** Chat-bubble uptime toggle (persisted). Off by default. */
    val showUptime = store.twitchShowUptime.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** Live-status cache. Unknown until the Helix poll resolves the current channel. */
    internal val _channelStatus = MutableStateFlow<ChannelStatus>(ChannelStatus.Unknown)

    /**
     * The prebuilt Twitch "chat bubble" badge. Layers the toggles and sign-in state on top of the
     * [ChannelStatus] cache via [twitchBadgeFor]. Emits `null` (hide) when no channel is set.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val twitchBadge: StateFlow<String?> = combine(
        channel,
        connected,
        _channelStatus,
        showViewerCount,
        showUptime,
    ) { channel, connected, status, viewers, uptime ->
        BadgeInputs(channel, connected, status, viewers, uptime)
    }
        .flatMapLatest { inputs ->
            flow<String?> {
                // No channel means no badge and no tick loop.
                if (inputs.channel.isBlank()) {
                    emit(null)
                    return@flow
                }
                // Emit at once for the new inputs; the tick loop below only refreshes elapsed
                // time.
                emit(
                    twitchBadgeFor(
                        connected = inputs.connected,
                        channelStatus = inputs.status,
                        showViewerCount = inputs.viewers,
                        showUptime = inputs.uptime,
                        nowMs = System.currentTimeMillis(),
                    ),
                )
                // While live with a toggle shown, recompute locally between polls so the uptime advances.
                if (
                    inputs.connected &&
                    (inputs.viewers || inputs.uptime) &&
                    inputs.status is ChannelStatus.Live
                ) {
                    // The loop ends when flatMapLatest gets new inputs. Each tick reads the latest
                    // cached status, so a poll result is picked up within UPTIME_TICK_MS.
                    while (coroutineContext.isActive) {
                        delay(UPTIME_TICK_MS)
                        emit(
                            twitchBadgeFor(
                                connected = inputs.connected,
                                channelStatus = _channelStatus.value,
                                showViewerCount = inputs.viewers,
                                showUptime = inputs.uptime,
                                nowMs = System.currentTimeMillis(),
                            ),
                        )
                    }
                }
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), null)

    private var active = false
    private var connectJob: Job? = null
    // Monotonic generation stamped onto each connection loop; a callback or socket from a superseded
    // generation is ignored, which is what stops a quick channel switch from double-feeding messages.
    @Volatile internal var generation = 0
    private var webSocket: WebSocket? = null

    // Channel the socket and the status poll currently follow; updated from the settings flow.
    internal var currentChannel = ""

    // Fallback ids for messages without Twitch's `id` tag.
    internal val fallbackId = AtomicLong(0)

    // Gift origins seen on the open channel; cleared when a channel is (re)opened.
    internal val twitchGiftOrigins = LinkedHashSet<String>()

    // Foreground flag; the status poll only runs while resumed.
    private var resumed = false

    // Helix status poll loop; cancelled and restarted by reconcileStatusPoll.
    private var statusPollJob: Job? = null

    // Reconnect bookkeeping (pure state machine lives in core/chat). `reconnectStart` seeds the
    // starting backoff; `afterSession` is fed after each socket ends; `onDrop` picks the next wait.
    private var reconnect = reconnectStart(INITIAL_BACKOFF_MS)

    // A dedicated OkHttp client for the WebSocket. Protocol ping every 20s keeps the socket alive and
    // turns a silently-dropped TCP connection into an onFailure we can reconnect on. readTimeout(0):
    // a WebSocket read blocks indefinitely between messages by design.
    private val wsClient = OkHttpClient.Builder()
        .pingInterval(WS_PING_INTERVAL_SEC, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .build()

    init {
        viewModelScope.launch {
            store.twitchChannel.collect(TwitchChannelChangeCollector(this@TwitchChatViewModel))
        }
        // Sign-in changes restart (or stop) the status poll.
        viewModelScope.launch {
            connected.collect(TwitchConnectedCollector(this@TwitchChatViewModel))
        }
        // Re-fetch the channel status as the viewer/uptime toggles flip, so a turned-on toggle
        // lights up right away instead of waiting for the next poll.
        viewModelScope.launch {
            // distinctUntilChanged stops the collector from re-running when the combined value
            // repeats.
            combine(showViewerCount, showUptime, TwitchAnyBadgeEnabledCombiner())
                .distinctUntilChanged()
                .collect(TwitchAnyBadgeEnabledCollector(this@TwitchChatViewModel))
        }
        // Third-party emotes follow the channel and the opt-in toggle; collectLatest cancels a stale fetch.
        viewModelScope.launch {
            // The pair is de-duplicated so a re-emitted identical channel or toggle doesn't cancel
            // and restart an in-flight emote fetch.
            combine(channel, chatThirdPartyEmotes, TwitchEmoteInputsCombiner())
                .distinctUntilChanged()
                .collectLatest(TwitchThirdPartyEmotesLoader(this@TwitchChatViewModel))
        }
    }

    fun setShowViewerCount(enabled: Boolean) {
        viewModelScope.launch { store.setTwitchShowViewerCount(enabled) }
    }

    fun setShowUptime(enabled: Boolean) {
        viewModelScope.launch { store.setTwitchShowUptime(enabled) }
    }

    /** Starts Twitch sign-in. */
    fun connect() {
        auth.connect()
    }

    /** Cancels an in-flight sign-in. */
    fun cancelConnect() {
        auth.cancelConnect()
    }

    /** Signs out of Twitch. */
    fun disconnect() {
        auth.disconnect()
    }

    fun setChannel(value: String) {
        // Trimmed so that a whitespace-only entry stores blank and disables chat.
        viewModelScope.launch { store.setTwitchChannel(value.trim()) }
    }

    /** Marks the Twitch chat page active; the socket only runs while active with a channel set. */
    fun setActive(isActive: Boolean) {
        // Repeated calls with the same value are no-ops. Otherwise each one would bump the
        // generation, drop the socket and clear the transcript.
        if (active == isActive) return
        active = isActive
        reconcile()
    }

    /** Foreground flag; the status poll only runs while resumed. */
    fun setResumed(isResumed: Boolean) {
        // Same guard as setActive: only a real change restarts the poll.
        if (resumed == isResumed) return
        resumed = isResumed
        reconcileStatusPoll()
    }

    /**
     * Ensures a Helix poll runs only when resumed AND signed in AND at least one toggle is on AND a
     * channel is set. Cancels any existing poll loop first; with no channel, resets [_channelStatus]
     * to Unknown so the badge hides.
     */
    internal fun reconcileStatusPoll() {
        // Cancel first so that toggling resume, sign-in or a badge toggle can never leave two poll
        // loops writing the status.
        statusPollJob?.cancel()
        statusPollJob = null
        // A blank channel clears the status even while paused or signed out, so the badge can't
        // show a previous channel's live state.
        if (currentChannel.isBlank()) {
            // No channel: hide the badge until a new channel + poll starts.
            _channelStatus.value = ChannelStatus.Unknown
            return
        }
        // Poll only while resumed AND signed in.
        if (!resumed || !connected.value) return
        val on = showViewerCount.value || showUptime.value
        if (!on) return
        statusPollJob = viewModelScope.launch {
            channelStatusLoop(currentChannel)
        }
    }

    /**
     * With STATUS_FAIL_DECAY = 3 and a 60s interval, a success at t=0 followed by failures at 60s,
     * 120s and 180s keeps the old status until it is cleared at 180s. One success resets the
     * streak.
     */
    private suspend fun channelStatusLoop(channel: String) {
        var failStreak = 0
        while (coroutineContext.isActive) {
            // A null result counts as a failed poll. The first poll runs immediately, and the
            // delay follows each poll.
            val status = helix.getStream(channel)
            // A poll already in flight during a channel switch must not write into the new channel's slot.
            if (channel == currentChannel) {
                // Hold the last status through a few failed polls; clear to Unknown only after
                // STATUS_FAIL_DECAY consecutive failures.
                if (status != null) {
                    _channelStatus.value = status
                    failStreak = 0
                } else if (++failStreak >= STATUS_FAIL_DECAY) {
                    _channelStatus.value = ChannelStatus.Unknown
                }
            }
            delay(STATUS_POLL_INTERVAL_MS)
        }
    }

    /** (Re)issue the connection for the current state: cancel everything, then start fresh if eligible. */
    internal fun reconcile() {
        // Bump the generation before cancelling anything, so a line or callback from the old
        // socket that is already in flight fails its generation check instead of reaching the new
        // feed.
        generation++
        connectJob?.cancel()
        connectJob = null
        webSocket?.close(NORMAL_CLOSE, null)
        webSocket = null

        // Idle unless the chat page is active and a channel is set. The transcript is cleared both
        // here and on a fresh start, so a channel switch never mixes transcripts.
        val ch = currentChannel
        if (!active || ch.isBlank()) {
            // Chat page not active-with-a-channel: idle.
            _status.value = ChatStatus.Disabled
            _messages.value = emptyList()
            return
        }
        // Fresh start on the opened channel: drop the prior channel's transcript.
        _messages.value = emptyList()
        connectJob = viewModelScope.launch {
            connectLoop(currentChannel)
        }
    }

    /**
     * Reconnect loop: runs one socket at a time and waits out the core/chat backoff between drops.
     * Exits once its generation is superseded or the job is cancelled; cancellation closes the inner
     * WebSocket via awaitWebSocket's invokeOnCancellation.
     */
    private suspend fun connectLoop(channel: String) {
        val startedGen = generation
        // Cleared only when a channel is opened; preserved across reconnects within the same loop.
        twitchGiftOrigins.clear()
        // Fresh starting backoff for this open generation.
        reconnect = resetBackoff(reconnect, INITIAL_BACKOFF_MS)
        // startedGen is fixed at loop start. Any reconcile or onCleared ends this loop at its next
        // check, even if cancellation hasn't reached it yet.
        while (coroutineContext.isActive && startedGen == generation) {
            setStatusIfCurrent(startedGen, ChatStatus.Connecting)
            // connectedAt: first server activity on this socket (0 = none yet); lastAliveAt: newest
            // activity; endAtMs: when the socket ended (-1 = not observed yet).
            val connectedAt = AtomicLong(0)
            val lastAliveAt = AtomicLong(0)
            val endAtMs = AtomicLong(-1)
            try {
                awaitWebSocket(channel, startedGen, connectedAt, lastAliveAt, endAtMs)
            } finally {
                // Feed the session length into the backoff state, also when the wait is cancelled or fails.
                val endMs = endAtMs.get()
                // If the end was never observed (the wait was cancelled or threw), the newest
                // activity time marks the session end, so a long-lived socket still counts as held
                // when it is torn down.
                val ended = endMs != -1L
                reconnect = afterSession(
                    reconnect,
                    sessionHeldMs(connectedAt.get(), if (ended) endMs else lastAliveAt.get()),
                    ended,
                    INITIAL_BACKOFF_MS,
                )
            }
            // Re-check after the finally block. A cancelled or superseded loop returns here
            // without picking a wait or painting a Reconnecting status over the new generation.
            if (!(coroutineContext.isActive && startedGen == generation)) return
            val (decision, nextBackoff) = onDrop(reconnect, MAX_BACKOFF_MS)
            reconnect = nextBackoff
            setStatusIfCurrent(startedGen, ChatStatus.Reconnecting(decision.attempt))
            delay(decision.waitMs)
            // Re-check after the backoff wait, since a channel switch or deactivation during the
            // delay must not open one more socket.
            if (!(coroutineContext.isActive && startedGen == generation)) return
        }
    }

    /** Records when the socket ended; only the first observation counts. */
    internal fun markEndObserved(endAtMs: AtomicLong) {
        // -1 means not yet observed. compareAndSet keeps the first end time when both a failure
        // and a close are reported for the same socket.
        endAtMs.compareAndSet(-1, SystemClock.elapsedRealtime())
    }

    /** Guarded status write: a superseded generation must never paint stale connection state. */
    private fun setStatusIfCurrent(gen: Int, status: ChatStatus) {
        if (gen == generation) _status.value = status
    }

    /**
     * Opens one socket and suspends until it fails or closes. Cancellation closes the socket.
     */
    private suspend fun awaitWebSocket(
        channel: String,
        gen: Int,
        connectedAt: AtomicLong,
        lastAliveAt: AtomicLong,
        endAtMs: AtomicLong,
    ): Unit = suspendCancellableCoroutine { cont ->
        val socket = wsClient.newWebSocket(
            Request.Builder()
                .url(IRC_WS_URL)
                .build(),
            TwitchSocketListener(channel, lastAliveAt, this, gen, connectedAt, endAtMs, cont),
        )
        // Publish the socket only if this loop is still current. Otherwise reconcile has already
        // cleared the field, and a stale socket stored here would later be closed in place of the
        // live one; the cancel handler still closes it.
        if (gen == generation) webSocket = socket
        // Cancellation must promptly close this inner socket.
        cont.invokeOnCancellation(TwitchSocketCancelHandler(socket))
    }

    internal fun handleLine(
        ws: WebSocket,
        line: String,
        gen: Int,
        connectedAt: AtomicLong,
    ) {
        // Lines from a superseded socket are dropped before parsing, so even a PING from the old
        // socket gets no PONG.
        if (gen != generation) return
        val now = SystemClock.elapsedRealtime()
        // Lines that don't parse are ignored, not treated as errors.
        val stamped = parseIrcLine(line) ?: return
        // connectedAt is stamped once (0 sentinel) on the first JOIN/PRIVMSG/USERNOTICE of this socket.
        // State changes are posted to the main scope and re-checked against the generation.
        when (stamped.command) {
            "USERNOTICE" -> {
                // The session clock starts at the first real chat traffic, not at the TCP/TLS
                // open, so a socket that connects but never joins counts as holding no session.
                connectedAt.compareAndSet(0L, now)
                viewModelScope.launch(block = TwitchEventAppendTask(gen, this, stamped))
            }
            "JOIN" -> {
                connectedAt.compareAndSet(0L, now)
                viewModelScope.launch(block = TwitchConnectedTask(gen, this))
            }
            "PING" -> ws.send("PONG :${stamped.trailing ?: ""}")
            "PRIVMSG" -> {
                val message = buildMessage(stamped)
                connectedAt.compareAndSet(0L, now)
                viewModelScope.launch(block = TwitchMessageAppendTask(gen, this, message))
            }
        }
    }

    internal fun markConnected(gen: Int) {
        if (gen != generation) return
        _status.value = ChatStatus.Connected
    }

    private fun buildMessage(irc: IrcMessage): ChatMessage {
        // Twitch's IRCv3 `emotes` tag is the only source of Twitch emote images; third-party matching
        // flows through the reactive `messages` combine.
        val parts = twitchSegmentsFrom(irc.trailing ?: "", irc.tags["emotes"], MAX_CONTENT)
        // display-name is preferred, then the IRC nick. After sanitizing to MAX_NAME, a blank
        // result shows as "?" so a bubble never has an empty sender.
        val name = (irc.tags["display-name"]?.takeIf { it.isNotBlank() } ?: irc.nick.orEmpty())
            .sanitizeChat(MAX_NAME).ifBlank { "?" }
        // tmi-sent-ts may be absent or non-numeric; epochMs is then null.
        val ts = irc.tags["tmi-sent-ts"]
        // Prefer Twitch's IRCv3 `id`; fall back to a process-unique local id if a frame omits it.
        val id = irc.tags["id"]?.takeIf { it.isNotBlank() }
            ?: "twitch-local-${fallbackId.getAndIncrement()}"
        // Content is capped at MAX_CONTENT after flattening, because segments already cut to
        // MAX_CONTENT may grow when flattened.
        return ChatMessage(
            id = id,
            sender = name,
            content = flattenText(parts).take(MAX_CONTENT),
            colorHex = irc.tags["color"]?.takeIf { it.isNotBlank() },
            time = formatTwitchTime(ts),
            epochMs = ts?.trim()?.toLongOrNull(),
            platform = ChatPlatform.TWITCH,
            segments = parts,
        )
    }

    /** The Twitch chat-bubble badge text: only while signed in, with the toggles' parts, or `null` to hide. */
    private fun twitchBadgeFor(
        connected: Boolean,
        channelStatus: ChannelStatus,
        showViewerCount: Boolean,
        showUptime: Boolean,
        nowMs: Long,
    ): String? = if (connected) buildChannelBadge(channelStatus, showViewerCount, showUptime, nowMs, MARKER) else null

    override fun onCleared() {
        super.onCleared()
        // Bump the generation so callbacks still queued on the main scope drop out before the
        // scope is cancelled.
        generation++
        connectJob?.cancel()
        statusPollJob?.cancel()
        webSocket?.close(NORMAL_CLOSE, null)
        webSocket = null
        shutdownOffMainThread(wsClient)
    }

    internal companion object {
        const val TAG = "TwitchChat"
        const val MARKER = "T"
        // Twitch IRC-over-WebSocket endpoint (TLS).
        const val IRC_WS_URL = "wss://irc-ws.chat.twitch.tv:443"

        // Reconnect-backoff bounds passed to the core/chat state machine.
        const val INITIAL_BACKOFF_MS = 2_000L
        /**
         * Upper bound on any single reconnect wait.
         */
        const val MAX_BACKOFF_MS = 30_000L
        const val MAX_MESSAGES = 120
        // Maximum message content length.
        const val MAX_CONTENT = 500
        const val MAX_NAME = 40
        /**
         * 1000 is the standard WebSocket normal-closure code.
         */
        const val NORMAL_CLOSE = 1000

        /**
         * Protocol pings every 20s turn a silently dead connection into onFailure well before any
         * chat traffic would.
         */
        const val WS_PING_INTERVAL_SEC = 20L

        // Poll Helix every 60s while resumed; the badge recomputes elapsed time locally between polls.
        const val STATUS_POLL_INTERVAL_MS = 60_000L
        /**
         * One-second ticks keep the uptime readout advancing between 60s polls.
         */
        const val UPTIME_TICK_MS = 1_000L

        // Consecutive failed polls before the cached status is cleared to Unknown.
        const val STATUS_FAIL_DECAY = 3
    }

    /**
     * Bundles the five combined flows so flatMapLatest restarts the badge flow whenever any one of
     * them changes.
     */
    internal data class BadgeInputs(
        val channel: String,
        val connected: Boolean,
        val status: ChannelStatus,
        val viewers: Boolean,
        val uptime: Boolean,
    )
}
