/*
 * Runs a Kick chat session for the slug held in currentSlug and publishes chat rows, connection
 * status and a channel badge as StateFlows for the UI. setActive calls reconcile(), which tears
 * down any previous session and starts connectLoop; the loop resolves chatroom ids from the
 * settings cache or a deduplicated REST lookup, then holds one Pusher websocket via awaitWebSocket
 * and backs off between sessions. Socket frames reach handleFrame, which appends parsed rows to
 * _messages, and messages merges them with third-party emotes. A separate poll started by
 * reconcileStatusPoll feeds _channelStatus while the screen is resumed and a badge is enabled. The
 * shared generation counter ties every session callback to the reconcile that started it, so work
 * from a replaced or cleared session is dropped.
 */
package com.meldenor.stream.ui

import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldenor.stream.core.chat.ChannelStatus
import com.meldenor.stream.core.chat.ChatEventKind
import com.meldenor.stream.core.chat.ChatMessage
import com.meldenor.stream.core.chat.ChatStatus
import com.meldenor.stream.core.chat.ThirdPartyEmote
import com.meldenor.stream.core.chat.ThirdPartyEmoteCache
import com.meldenor.stream.core.chat.afterSession
import com.meldenor.stream.core.chat.capChatRetention
import com.meldenor.stream.core.chat.flattenText
import com.meldenor.stream.core.chat.formatKickTime
import com.meldenor.stream.core.chat.kickCelebrationText
import com.meldenor.stream.core.chat.onDrop
import com.meldenor.stream.core.chat.optNullableRaw
import com.meldenor.stream.core.chat.parseChatSegments
import com.meldenor.stream.core.chat.parseKickEventFrame
import com.meldenor.stream.core.chat.parseKickTimeMs
import com.meldenor.stream.core.chat.reconnectStart
import com.meldenor.stream.core.chat.resetBackoff
import com.meldenor.stream.core.chat.sanitizeChat
import com.meldenor.stream.core.chat.sessionHeldMs
import com.meldenor.stream.core.chat.withThirdPartyEmotesCached
import com.meldenor.stream.core.chatclient.SingleFlight
import com.meldenor.stream.core.chatclient.ThirdPartyEmoteFetcher
import com.meldenor.stream.net.readBoundedLogged
import com.meldenor.stream.settings.AppSettingsStore
import com.meldenor.stream.settings.ChatTextSize
import com.meldenor.stream.settings.KickChannelIds
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import org.json.JSONObject

/**
 * Public Kick chat client.
 *
 *   1. `GET kick.com/api/v2/channels/{slug}` (browser UA) → the channel's chatroom id.
 *   2. Pusher-protocol websocket (`wss://ws-us2.pusher.com`) → subscribe to
 *      `chatrooms.{id}.v2`.
 *   3. `App\Events\ChatMessageEvent` frames → parsed and rendered.
 */
@HiltViewModel
class KickChatViewModel @Inject constructor(
    private val store: AppSettingsStore,
    internal val thirdPartyEmoteFetcher: ThirdPartyEmoteFetcher,
) : ViewModel() {

    /**
     * A read timeout of 0 disables OkHttp's read timeout, so a quiet chat socket is not closed
     * between messages; liveness comes from the protocol ping every WS_PING_INTERVAL_SEC seconds
     * instead.
     */
    private val wsClient = OkHttpClient.Builder()
        .pingInterval(WS_PING_INTERVAL_SEC, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .build()
    /**
     * newBuilder shares wsClient's connection pool and dispatcher; the 15-second call timeout
     * bounds each whole REST call, since the inherited read timeout of 0 would otherwise let a
     * stalled body hang.
     */
    internal val restClient = wsClient.newBuilder()
        .callTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Raw chat rows before third-party emotes are applied; every write caps it at MAX_MESSAGES and
     * reconcile() empties it for each new session.
     */
    internal val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    internal val thirdPartyEmotes = MutableStateFlow<Map<String, ThirdPartyEmote>>(emptyMap())
    /**
     * Kept for the life of the view model and passed to withThirdPartyEmotesCached on every
     * emission, so work is shared across recomputations.
     */
    private val thirdPartyEmoteCache = ThirdPartyEmoteCache()
    /**
     * Recomputed whenever either the row list or the emote map changes; Eagerly starts the combine
     * at construction, so value is current even before the UI subscribes.
     */
    val messages: StateFlow<List<ChatMessage>> = kotlinx.coroutines.flow.combine(
        _messages, thirdPartyEmotes,
    ) { msgs, emotes -> msgs.withThirdPartyEmotesCached(emotes, thirdPartyEmoteCache) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Starts as Disabled; the connect loop writes it only through setStatusIfCurrent, while
     * reconcile() sets Disabled directly.
     */
    internal val _status = MutableStateFlow<ChatStatus>(ChatStatus.Disabled)
    val status: StateFlow<ChatStatus> = _status.asStateFlow()

    /**
     * Fed by channelStatusLoop; reset to Unknown when the slug is blank or after STATUS_FAIL_DECAY
     * failed polls in a row.
     */
    internal val _channelStatus = MutableStateFlow<ChannelStatus>(ChannelStatus.Unknown)

    /**
     * Holds "" until the store emits; a blank slug means no channel, and both reconcile paths
     * treat it as off.
     */
    val slug: StateFlow<String> = store.kickSlug.stateIn(viewModelScope, SharingStarted.Eagerly, "")
    val textSize = store.chatTextSize.stateIn(viewModelScope, SharingStarted.Eagerly, ChatTextSize.MEDIUM)
    val emoteImages = store.emoteImagesEnabled.stateIn(viewModelScope, SharingStarted.Eagerly, true)
    val chatTtsEnabled = store.chatTtsEnabled.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val chatTtsSkipEmotes = store.chatTtsSkipEmotes.stateIn(viewModelScope, SharingStarted.Eagerly, true)
    val chatTtsSkipBots = store.chatTtsSkipBots.stateIn(viewModelScope, SharingStarted.Eagerly, true)
    val chatTtsAnnounceSender = store.chatTtsAnnounceSender.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    val chatHideEmotes = store.chatHideEmotes.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val chatThirdPartyEmotes = store.chatThirdPartyEmotes.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val chatHideBots = store.chatHideBots.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val chatHideCommands = store.chatHideCommands.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val chatTtsSkipCommands = store.chatTtsSkipCommands.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    val showViewerCount = store.kickShowViewerCount.stateIn(viewModelScope, SharingStarted.Eagerly, true)
    val showUptime = store.kickShowUptime.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    /**
     * Its value is read synchronously in reconcileStatusPoll, so it must be collected eagerly and
     * starts as false until both store flags arrive.
     */
    private val anyBadgeEnabled: StateFlow<Boolean> = kotlinx.coroutines.flow.combine(
        store.kickShowViewerCount,
        store.kickShowUptime,
        KickAnyBadgeEnabledCombiner(),
    ).stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * transformLatest cancels the running badge transform whenever slug, status or either flag
     * changes; WhileSubscribed(5_000) keeps the upstream alive for five seconds after the last
     * subscriber leaves, so short UI detaches do not restart it.
     */
    val channelBadge: StateFlow<String?> = kotlinx.coroutines.flow.combine(
        slug,
        _channelStatus,
        showViewerCount,
        showUptime,
        KickBadgeInputsCombiner(),
    ).transformLatest(KickBadgeTransform())
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * The slug that reconcile() connects to and the status poll targets; both read it at call
     * time, so it must be updated before either is invoked.
     */
    internal var currentSlug: String = ""
    /**
     * Both gates change only through their setters, which return early when the value is
     * unchanged.
     */
    private var active = false
    private var resumed = false
    /**
     * Set to true by reconcile() before each new connection starts; volatile because it is read
     * and cleared from socket and IO threads.
     */
    @Volatile internal var historyPending = false
    private var connectJob: Job? = null
    private var statusPollJob: Job? = null
    private var polledSlug: String? = null
    /**
     * Incremented by reconcile() and onCleared(); each session captures the value at start, and
     * any mismatch makes its callbacks, status writes and message updates no-ops.
     */
    @Volatile internal var generation: Int = 0
    private var webSocket: WebSocket? = null
    /**
     * Monotonic suffix for locally made ids (dividers, id-less messages, celebrations, event
     * alerts), so distinctBy never collapses two such rows.
     */
    private val fallbackId = AtomicLong(0L)
    /**
     * Backoff state carried across sessions: reset at the start of each connectLoop, advanced by
     * onDrop and adjusted by afterSession.
     */
    private var reconnect = reconnectStart(INITIAL_BACKOFF_MS)
    /**
     * Keyed by slug, so only one network resolve per slug is in flight at a time.
     */
    private val resolveDedup = SingleFlight<String, ResolveOutcome>()

    init {
        // The three collectors run in viewModelScope, so they live until the view model is
        // cleared.
        viewModelScope.launch {
            store.kickSlug.collect(KickSlugChangeCollector(this@KickChatViewModel))
        }
        viewModelScope.launch {
            anyBadgeEnabled.collect(KickAnyBadgeEnabledCollector(this@KickChatViewModel))
        }
        // distinctUntilChanged skips repeated slug/toggle pairs, and collectLatest cancels a load
        // that is still running when either input changes, so a stale channel's emotes cannot
        // finish last.
        viewModelScope.launch {
            kotlinx.coroutines.flow.combine(
                slug,
                chatThirdPartyEmotes,
                KickEmoteInputsCombiner(),
            )
                .distinctUntilChanged()
                .collectLatest(KickThirdPartyEmotesLoader(this@KickChatViewModel))
        }
    }

    /**
     * Each setter only writes to the store; the matching StateFlow above reflects the change once
     * the store emits it.
     */
    fun setTextSize(size: ChatTextSize) { viewModelScope.launch { store.setChatTextSize(size) } }
    fun setEmoteImages(enabled: Boolean) { viewModelScope.launch { store.setEmoteImagesEnabled(enabled) } }
    fun setChatTtsEnabled(enabled: Boolean) { viewModelScope.launch { store.setChatTtsEnabled(enabled) } }
    fun setChatTtsSkipEmotes(skip: Boolean) { viewModelScope.launch { store.setChatTtsSkipEmotes(skip) } }
    fun setChatTtsSkipBots(skip: Boolean) { viewModelScope.launch { store.setChatTtsSkipBots(skip) } }
    fun setChatTtsAnnounceSender(announce: Boolean) { viewModelScope.launch { store.setChatTtsAnnounceSender(announce) } }
    fun setChatHideEmotes(hide: Boolean) { viewModelScope.launch { store.setChatHideEmotes(hide) } }
    fun setChatThirdPartyEmotes(enabled: Boolean) { viewModelScope.launch { store.setChatThirdPartyEmotes(enabled) } }
    fun setChatHideBots(hide: Boolean) { viewModelScope.launch { store.setChatHideBots(hide) } }
    fun setChatHideCommands(hide: Boolean) { viewModelScope.launch { store.setChatHideCommands(hide) } }
    fun setChatTtsSkipCommands(skip: Boolean) { viewModelScope.launch { store.setChatTtsSkipCommands(skip) } }
    fun setShowViewerCount(enabled: Boolean) { viewModelScope.launch { store.setKickShowViewerCount(enabled) } }
    fun setShowUptime(enabled: Boolean) { viewModelScope.launch { store.setKickShowUptime(enabled) } }

    /** Persists the trimmed slug. */
    fun setSlug(value: String) {
        // Trimmed before saving, so " abc " and "abc" name the same channel.
        val cleaned = value.trim()
        viewModelScope.launch { store.setKickSlug(cleaned) }
    }

    /**
     * Reconnects only on a real change: a repeat of the current value keeps the live session
     * instead of tearing it down.
     */
    fun setActive(isActive: Boolean) {
        if (active == isActive) return
        active = isActive
        reconcile()
    }

    /** The channel status poll runs only while resumed and a badge is enabled. */
    fun setResumed(isResumed: Boolean) {
        if (resumed == isResumed) return
        resumed = isResumed
        reconcileStatusPoll()
    }

    /**
     * Checked in order: a blank slug stops polling and clears the status; a paused screen or no
     * enabled badge stops polling but keeps the last status; the same slug already polling is left
     * alone; anything else restarts the poll. For example, turning on uptime while viewer count is
     * already on leaves the running poll untouched.
     */
    internal fun reconcileStatusPoll() {
        if (currentSlug.isBlank()) {
            statusPollJob?.cancel()
            statusPollJob = null
            polledSlug = null
            _channelStatus.value = ChannelStatus.Unknown
            return
        }
        if (!resumed || !anyBadgeEnabled.value) {
            statusPollJob?.cancel()
            statusPollJob = null
            polledSlug = null
            return
        }
        // Makes repeated calls idempotent: only a slug change or a dead job starts a new loop.
        if (statusPollJob?.isActive == true && polledSlug == currentSlug) return
        statusPollJob?.cancel()
        polledSlug = currentSlug
        // The slug is passed as a snapshot, so after a slug change the old loop's results fail the
        // comparison in channelStatusLoop until it is cancelled.
        statusPollJob = viewModelScope.launch { channelStatusLoop(currentSlug) }
    }

    /**
     * With STATUS_FAIL_DECAY at 3, the last good status survives two failed polls and becomes
     * Unknown on the third and on every later failure, because the counter keeps rising; any
     * success sets it back to 0.
     */
    private suspend fun channelStatusLoop(slugSnapshot: String) {
        // STATUS_FAIL_DECAY consecutive failed polls reset the status to Unknown.
        var consecutiveFailures = 0
        while (coroutineContext.isActive) {
            val result = fetchChannelStatus(slugSnapshot)
            // Results fetched for a slug that is no longer current are discarded and do not touch
            // the failure count.
            if (slugSnapshot == currentSlug) {
                if (result != null) {
                    _channelStatus.value = result
                    consecutiveFailures = 0
                } else if (++consecutiveFailures >= STATUS_FAIL_DECAY) {
                    _channelStatus.value = ChannelStatus.Unknown
                }
            }
            // Polls once every STATUS_POLL_INTERVAL_MS (60 s); the delay is also where
            // cancellation ends the loop.
            delay(STATUS_POLL_INTERVAL_MS)
        }
    }

    /**
     * A null result counts as a failed poll in channelStatusLoop.
     */
    internal suspend fun fetchChannelStatus(slugSnapshot: String): ChannelStatus? =
        withContext(Dispatchers.IO, KickChannelStatusFetchTask(slugSnapshot, this))

    internal fun reconcile() {
        // The generation is incremented before the old socket is closed, so any frame or close
        // callback from it already sees a mismatch.
        generation++
        connectJob?.cancel()
        connectJob = null
        webSocket?.close(NORMAL_CLOSE, null)
        webSocket = null
        if (!active || currentSlug.isBlank()) {
            _status.value = ChatStatus.Disabled
            _messages.value = emptyList()
            return
        }
        // Old rows are dropped so the new session starts empty, and historyPending is set before
        // the loop launches so it is already true when the new session subscribes.
        _messages.value = emptyList()
        historyPending = true
        connectJob = viewModelScope.launch { connectLoop(currentSlug) }
    }

    private suspend fun connectLoop(slug: String) {
        // Captured once; every later check compares against it so a newer reconcile() stops this
        // loop at its next check.
        val myGeneration = generation
        // Each fresh loop starts from INITIAL_BACKOFF_MS rather than from the delay a previous
        // channel built up.
        reconnect = resetBackoff(reconnect, INITIAL_BACKOFF_MS)

        // Each pass sets Connecting, resolves ids, holds a session on success, then waits out the
        // next backoff as Reconnecting and tries again.
        while (coroutineContext.isActive && myGeneration == generation) {
            setStatusIfCurrent(myGeneration, ChatStatus.Connecting)
            val outcome = resolveChannelIds(slug)
            // Resolving suspends, so the generation and cancellation are checked again before
            // acting on the outcome.
            if (myGeneration != generation || !coroutineContext.isActive) return
            when (outcome) {
                ResolveOutcome.NotFound -> {
                    // Terminal: the channel does not exist.
                    setStatusIfCurrent(myGeneration, ChatStatus.NotFound)
                    return
                }
                is ResolveOutcome.Success -> {
                    // Per-session timestamps written by the socket listener and handleFrame; 0
                    // means the subscription was never confirmed.
                    val subscribedAt = AtomicLong(0L)
                    val lastAliveAt = AtomicLong(0L)
                    // -1 means the session end has not been observed.
                    val endAtMs = AtomicLong(-1L)
                    try {
                        awaitWebSocket(outcome.ids, myGeneration, subscribedAt, lastAliveAt, endAtMs)
                    } finally {
                        // Runs on cancellation too; the held time runs to the observed end, or to
                        // the last alive time when no end was seen, and afterSession turns it into
                        // the next backoff state.
                        val observedEnd = endAtMs.get() != -1L
                        val effectiveEnd = if (observedEnd) endAtMs.get() else lastAliveAt.get()
                        reconnect = afterSession(
                            reconnect, sessionHeldMs(subscribedAt.get(), effectiveEnd), observedEnd, INITIAL_BACKOFF_MS,
                        )
                    }
                }
                // A transient failure falls through to the same backoff as a dropped session.
                ResolveOutcome.Transient -> Unit
            }
            if (myGeneration != generation || !coroutineContext.isActive) return

            // onDrop returns the wait plan (attempt number and delay, capped at MAX_BACKOFF_MS)
            // together with the new backoff state.
            val r = onDrop(reconnect, MAX_BACKOFF_MS)
            reconnect = r.second
            setStatusIfCurrent(myGeneration, ChatStatus.Reconnecting(r.first.attempt))
            delay(r.first.waitMs)
        }
    }

    /**
     * A separator row with a unique id and blank sender; isDivider lets the UI render it as a
     * divider rather than a chat line.
     */
    internal fun historyDivider(): ChatMessage = ChatMessage(
        id = "kick-history-divider-${fallbackId.getAndIncrement()}",
        sender = "",
        content = "loaded from history",
        colorHex = null,
        isDivider = true,
    )

    internal fun markEndObserved(endAtMs: AtomicLong) {
        // compareAndSet keeps the first end time; later calls for the same session leave it
        // unchanged.
        endAtMs.compareAndSet(-1L, SystemClock.elapsedRealtime())
    }

    private fun setStatusIfCurrent(myGeneration: Int, next: ChatStatus) {
        // Drops status writes from a loop whose generation has been replaced, so a dying session
        // cannot overwrite the new one's status.
        if (myGeneration == generation) _status.value = next
    }

    /** Resolves the chatroom and channel ids for [slug]: from the cache when it is usable
     *  for [requireConfirmed], otherwise through a deduplicated network lookup. */
    internal suspend fun resolveChannelIds(slug: String, requireConfirmed: Boolean = false): ResolveOutcome {
        // The cached pair holds the ids first and the confirmed flag second; an unconfirmed entry
        // is skipped only when the caller asks for confirmation.
        val cached = withContext(Dispatchers.IO) { store.cachedChannelIds(slug) }
        if (cached != null && kickCacheUsable(cached.second, requireConfirmed)) {
            return ResolveOutcome.Success(cached.first, cached.second)
        }
        // One slug, one in-flight resolve: concurrent misses share the owner's result.
        return resolveDedup.resolve(slug, ResolveOutcome.Transient) { resolveChannelIdsNetwork(slug) }
    }

    /**
     * Runs on the IO dispatcher; every exception, including a failed parse, maps to Transient
     * through getOrDefault.
     */
    private suspend fun resolveChannelIdsNetwork(slug: String): ResolveOutcome = withContext(Dispatchers.IO) {
        val result = runCatching {
            val req = Request.Builder()
                .url("https://kick.com/api/v2/channels/$slug")
                .header("User-Agent", BROWSER_UA)
                .header("Accept", "application/json")
                .build()
            restClient.newCall(req).execute().use { resp ->
                // Not-found is terminal; any other failure is transient so the loop retries.
                if (kickResolveIsNotFound(resp.code)) return@runCatching ResolveOutcome.NotFound
                if (!resp.isSuccessful) return@runCatching ResolveOutcome.Transient
                // The body is read with a size bound; a missing body counts as transient.
                val body = resp.body?.readBoundedLogged("Kick") ?: return@runCatching ResolveOutcome.Transient
                val root = runCatching { JSONObject(body) }.getOrNull() ?: return@runCatching ResolveOutcome.Transient
                // A response without a chatroom id is Transient; a success is marked confirmed
                // only when the root carries its own id.
                parseKickChannelIdsFromRoot(root)?.let { ResolveOutcome.Success(it, channelIdConfirmed = confirmedKickChannelId(root) != null) } ?: ResolveOutcome.Transient
            }
        }.getOrDefault(ResolveOutcome.Transient)
        // Cache only a success.
        if (result is ResolveOutcome.Success) {
            try {
                store.cacheChannelIds(slug, result.ids, result.channelIdConfirmed)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
                // Persist failure is non-fatal: still return the success.
            }
        }
        result
    }

    /** Opens one Pusher websocket and suspends until its listener resumes the caller
     *  or the coroutine is cancelled. */
    private suspend fun awaitWebSocket(
        ids: KickChannelIds,
        myGeneration: Int,
        subscribedAt: AtomicLong,
        lastAliveAt: AtomicLong,
        endAtMs: AtomicLong,
    ) {
        // The listener receives cont together with the session counters; this function returns
        // only when something resumes cont or the coroutine is cancelled.
        suspendCancellableCoroutine<Unit> { cont ->
            val request = Request.Builder().url(PUSHER_URL).build()
            val ws = wsClient.newWebSocket(
                request,
                KickSocketListener(
                    lastAliveAt, this, ids, myGeneration, subscribedAt, endAtMs, cont,
                ),
            )
            // Track the socket so a replacing reconcile() can close it.
            if (myGeneration == generation) webSocket = ws
            // The handler receives the socket, so cancelling connectJob reaches this connection
            // even if webSocket was not assigned.
            cont.invokeOnCancellation(KickSocketCancelHandler(ws))
        }
    }

    /** Handles one Pusher JSON frame from the socket of generation [myGeneration]. */
    internal fun handleFrame(
        ws: WebSocket,
        text: String,
        ids: KickChannelIds,
        myGeneration: Int,
        subscribedAt: AtomicLong,
    ) {
        // Frames from a replaced session are ignored before any parsing.
        if (myGeneration != generation) return
        // Unparsable frames are dropped silently.
        val frame = runCatching { JSONObject(text) }.getOrNull() ?: return
        when (val event = frame.optString("event")) {
            "App\\Events\\ChatMessageEvent" -> {
                // The Pusher data field is itself a JSON string and must be parsed a second time.
                val data = runCatching { JSONObject(frame.optString("data")) }.getOrNull() ?: return
                val message = if (data.optString("type") == "celebration") parseCelebration(data) else parseMessage(data)
                // The generation is checked again inside update, because it can change between the
                // first check and the write; distinctBy keeps the first row for a repeated id, and
                // the result is capped at MAX_MESSAGES (120).
                _messages.update { list ->
                    if (myGeneration == generation) {
                        capChatRetention((list + message).distinctBy { it.id }, MAX_MESSAGES)
                    } else {
                        list
                    }
                }
            }
            "pusher:ping" -> ws.send("""{"event":"pusher:pong","data":{}}""")
            "pusher:connection_established" -> {
                // Subscribes once the connection is established, to the v2 chatroom channel and
                // the older chatroom channel.
                ws.send("""{"event":"pusher:subscribe","data":{"auth":"","channel":"chatrooms.${ids.chatroomId}.v2"}}""")
                ws.send("""{"event":"pusher:subscribe","data":{"auth":"","channel":"chatroom_${ids.chatroomId}"}}""")
                // The channel-scoped subscription needs a known channel id.
                if (ids.channelId.isNotBlank()) {
                    // A blank channel id, as parseKickChannelIdsFromRoot returns when neither id
                    // field exists, skips this subscription.
                    ws.send("""{"event":"pusher:subscribe","data":{"auth":"","channel":"channel_${ids.channelId}"}}""")
                }
            }
            "pusher_internal:subscription_succeeded" -> {
                // Only the v2 chatroom subscription counts as the session start.
                if (frame.optString("channel") != "chatrooms.${ids.chatroomId}.v2") return
                // compareAndSet records the first confirmation time only, then launches the
                // connected work for this generation.
                subscribedAt.compareAndSet(0L, SystemClock.elapsedRealtime())
                viewModelScope.launch(block = KickConnectedTask(myGeneration, this, ids))
            }
            "GiftedSubscriptionsEvent",
            "KicksGifted",
            "App\\Events\\StreamHostEvent",
            "RewardRedeemedEvent",
            "App\\Events\\SubscriptionEvent",
            -> {
                // These event types carry their payload in the same string-encoded data field.
                val data = runCatching { JSONObject(frame.optString("data")) }.getOrNull() ?: return
                // A null result means the payload could not become an alert, and the frame is
                // dropped.
                val alert = parseKickEventFrame(
                    eventType = event,
                    data = data,
                    nowMs = System.currentTimeMillis(),
                    idSuffix = fallbackId.getAndIncrement(),
                    maxName = MAX_NAME,
                    maxContent = MAX_CONTENT,
                ) ?: return
                _messages.update { list ->
                    if (myGeneration == generation) {
                        capChatRetention((list + alert).distinctBy { it.id }, MAX_MESSAGES)
                    } else {
                        list
                    }
                }
            }
            else -> Unit
        }
    }

    /** Builds a chat row from a ChatMessageEvent payload. */
    internal fun parseMessage(data: JSONObject): ChatMessage {
        // Fallbacks: a blank id becomes "local-N", a blank username becomes "?", a blank colour
        // becomes null and a blank created_at is passed on as null.
        val sender = data.optJSONObject("sender")
        val rawText = data.optString("content")
        // Segments are parsed with the content cap, and the flattened text is capped again at
        // MAX_CONTENT (500).
        val segments = rawText.parseChatSegments(MAX_CONTENT)
        val createdAt = data.optString("created_at").takeIf { it.isNotBlank() }
        return ChatMessage(
            id = data.optString("id").ifBlank { "local-${fallbackId.getAndIncrement()}" },
            sender = sender?.optString("username").orEmpty().sanitizeChat(MAX_NAME).ifBlank { "?" },
            content = flattenText(segments).take(MAX_CONTENT),
            colorHex = sender?.optJSONObject("identity")?.optString("color")?.ifBlank { null },
            time = formatKickTime(createdAt),
            epochMs = parseKickTimeMs(createdAt),
            segments = segments,
        )
    }

    /** Builds a subscription-celebration row from a celebration payload. */
    private fun parseCelebration(data: JSONObject): ChatMessage {
        val sender = data.optJSONObject("sender")
        val user = sender?.optString("username").orEmpty().sanitizeChat(MAX_NAME).ifBlank { "?" }
        // A missing metadata or celebration object reads as 0 months.
        val totalMonths = data.optJSONObject("metadata")
            ?.optJSONObject("celebration")
            ?.optInt("total_months", 0) ?: 0
        // The body is null when content is absent or becomes blank after cleanup, and
        // kickCelebrationText receives that null.
        val body = optNullableRaw(data, "content")
            ?.parseChatSegments(MAX_CONTENT)?.let { flattenText(it) }
            ?.sanitizeChat(MAX_CONTENT)?.takeIf { it.isNotBlank() }
        val createdAt = data.optString("created_at").takeIf { it.isNotBlank() }
        return ChatMessage(
            id = data.optString("id").ifBlank { "kick-celeb-${fallbackId.getAndIncrement()}" },
            sender = user,
            content = kickCelebrationText(user, totalMonths, body),
            colorHex = null,
            epochMs = parseKickTimeMs(createdAt) ?: System.currentTimeMillis(),
            event = ChatEventKind.SUBSCRIPTION,
        )
    }

    /** Fetches recent chat history for [chatroomId] on the IO dispatcher. */
    internal suspend fun fetchRecentMessages(chatroomId: String): List<ChatMessage> =
        withContext(Dispatchers.IO, KickRecentMessagesFetchTask(chatroomId, this))

    /**
     * Tears the client down: bumping [generation] makes in-flight callbacks inert,
     * the jobs are cancelled, the socket is closed and the HTTP client is shut down
     * off the main thread.
     */
    override fun onCleared() {
        super.onCleared()
        // Bumping the generation makes late socket frames and status writes from the old session
        // no-ops before the jobs are cancelled.
        generation++
        connectJob?.cancel()
        statusPollJob?.cancel()
        webSocket?.close(NORMAL_CLOSE, null)
        webSocket = null
        // restClient shares this client's pool and dispatcher, so shutting this client down also
        // affects REST calls.
        shutdownOffMainThread(wsClient)
    }

    /**
     * Snapshot of the four badge inputs; data-class equality lets a repeated set compare equal.
     */
    internal data class BadgeInputs(
        val slug: String,
        val status: ChannelStatus,
        val viewers: Boolean,
        val uptime: Boolean,
    )

    internal companion object {
        const val TAG = "KickChat"
        const val MARKER = "K"
        /**
         * Delay before the first retry; connectLoop resets the backoff state to it at the start of
         * each loop.
         */
        const val INITIAL_BACKOFF_MS = 2_000L
        const val MAX_BACKOFF_MS = 30_000L
        /**
         * The WebSocket normal-closure status code, sent when a session is replaced or cleared.
         */
        const val NORMAL_CLOSE = 1000
        /**
         * One channel-status request per minute while polling runs.
         */
        const val STATUS_POLL_INTERVAL_MS = 60_000L
        const val UPTIME_TICK_MS = 1_000L
        // Consecutive failed live-status polls before the status downgrades to UNKNOWN.
        const val STATUS_FAIL_DECAY = 3
        const val MAX_CONTENT = 500
        const val MAX_NAME = 40
        /**
         * Rows kept in _messages; older rows are dropped by capChatRetention on each append.
         */
        const val MAX_MESSAGES = 120
        // OkHttp sends a protocol-level WebSocket ping at this cadence.
        const val WS_PING_INTERVAL_SEC = 20L
        // Browser user agent sent with kick.com REST requests.
        const val BROWSER_UA =
            "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) " +
                "Chrome/124.0 Mobile Safari/537.36"
        /**
         * Socket endpoint; each session builds a fresh request from it.
         */
        const val PUSHER_URL =
            "wss://ws-us2.pusher.com/app/YOUR_PUSHER_APP_KEY?protocol=7&client=js&version=8.4.0-rc2&flash=false"
    }
}

/** A cached id pair serves when it is confirmed or when the caller does not need a confirmed one. */
internal fun kickCacheUsable(confirmed: Boolean, requireConfirmed: Boolean): Boolean =
    confirmed || !requireConfirmed

/** Only a 404 means the slug names no channel; every other failure is worth retrying. */
internal fun kickResolveIsNotFound(code: Int): Boolean = code == 404

/** The channel id the channel response states at its root (`id`), or null when it is absent. */
internal fun confirmedKickChannelId(root: JSONObject): String? = optNullableRaw(root, "id")

/**
 * The chatroom id (`chatroom.id`) and the channel id of a channel response: the confirmed root id,
 * else the chatroom's `channel_id`, else blank. Null when there is no chatroom id.
 */
internal fun parseKickChannelIdsFromRoot(root: JSONObject): KickChannelIds? {
    // A response without a chatroom object or chatroom id yields null, which the resolver treats
    // as transient.
    val chatroom = root.optJSONObject("chatroom") ?: return null
    val chatroomId = optNullableRaw(chatroom, "id") ?: return null
    // A root id of "55" wins over a chatroom channel_id of "77"; with neither present, the channel
    // id is blank.
    return KickChannelIds(chatroomId, confirmedKickChannelId(root) ?: optNullableRaw(chatroom, "channel_id").orEmpty())
}
