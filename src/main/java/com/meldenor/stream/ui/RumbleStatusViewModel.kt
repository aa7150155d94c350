package com.meldenor.stream.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldenor.stream.core.chat.ChannelStatus
import com.meldenor.stream.core.chat.ChatMessage
import com.meldenor.stream.core.chat.ChatPlatform
import com.meldenor.stream.core.chat.ChatStatus
import com.meldenor.stream.core.chat.capChatRetention
import com.meldenor.stream.core.chat.nextRumbleChatStatus
import com.meldenor.stream.settings.AppSettingsStore
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.update
import okhttp3.OkHttpClient

/**
 * Drives the Rumble status badge and chat history. Owns the derived [channelBadge] and reconciles
 * polling work against run state via [setResumed]/[setChatActive].
 */
@HiltViewModel
class RumbleStatusViewModel @Inject constructor(
    private val store: AppSettingsStore
) : ViewModel() {

    // Dedicated client; callTimeout bounds each whole request.
    internal val client: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(15, TimeUnit.SECONDS)
        .build()

    internal val _channelStatus = MutableStateFlow<ChannelStatus>(ChannelStatus.Unknown)
    internal val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())

    /** Polled Rumble chat history. */
    val messages: StateFlow<List<ChatMessage>> = _messages.asStateFlow()

    internal val _chatStatus = MutableStateFlow<ChatStatus>(ChatStatus.Disabled)
    val chatStatus: StateFlow<ChatStatus> = _chatStatus.asStateFlow()

    /** Persisted source URL; blank when unset. Mutate only through [setApiUrl]. */
    val apiUrl: StateFlow<String> = store.rumbleApiUrl
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")

    /**
     * Defaults apply only until the store emits. anyBadgeEnabled starts false regardless, so no
     * badge poll is wanted before then.
     */
    val showViewerCount: StateFlow<Boolean> = store.rumbleShowViewerCount
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    val showUptime: StateFlow<Boolean> = store.rumbleShowUptime
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    val showSentiment: StateFlow<Boolean> = store.rumbleShowSentiment
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    val rumbleChatEnabled: StateFlow<Boolean> = store.rumbleChatEnabled
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** True when any status-badge item is on, gating the status poll. */
    private val anyBadgeEnabled: StateFlow<Boolean> = combine(
        store.rumbleShowViewerCount, store.rumbleShowUptime, store.rumbleShowSentiment
    ) { viewers, uptime, sentiment -> viewers || uptime || sentiment }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    internal data class BadgeInputs(
        val url: String,
        val status: ChannelStatus,
        val viewers: Boolean,
        val uptime: Boolean,
        val sentiment: Boolean
    )

    /** Composed status badge text, or null when there is nothing to show. */
    @OptIn(ExperimentalCoroutinesApi::class)
    val channelBadge: StateFlow<String?> =
        combine(apiUrl, _channelStatus, showViewerCount, showUptime, showSentiment) {
            // flatMapLatest cancels the previous badge flow, so a ticking uptime stops when any
            // input changes.
            url, status, viewers, uptime, sentiment -> BadgeInputs(url, status, viewers, uptime, sentiment)
        }.flatMapLatest { inputs ->
            rumbleBadgeFlow(inputs.url, inputs.status, inputs.viewers, inputs.uptime, inputs.sentiment)
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    internal var currentUrl: String = ""            // most recent persisted endpoint URL
    private var statusPollJob: Job? = null         // the running poll
    private var polledUrl: String? = null          // the URL the running poll is bound to; null when no job
    // Run-state inputs from the host: the overlay is resumed, and chat is on screen.
    private var resumed = false
    private var chatActive = false
    internal var historyPending = false             // true after a (re)start until the first chat snapshot lands
    /**
     * Incremented per divider so divider ids stay distinct under distinctBy.
     */
    private var historyDividerSeq = 0
    internal companion object {
        // Poll cadence when only the status badge is wanted.
        const val BADGE_POLL_INTERVAL_MS = 60_000L
        const val MARKER = "R"
        const val MAX_MESSAGES = 120
        /** Upper bound on one sleep of the poll loop, so gate changes are picked up quickly. */
        const val POLL_WAKE_SLICE_MS = 1_000L
        /** Consecutive failed polls before status decays. */
        const val STATUS_FAIL_DECAY = 3
        // Poll cadence while chat history is wanted.
        const val STATUS_POLL_INTERVAL_MS = 5_000L
        const val UPTIME_TICK_MS = 1_000L
    }

    init {
        viewModelScope.launch {
            store.rumbleApiUrl.collect(RumbleApiUrlChangeCollector(this@RumbleStatusViewModel))
        }

        viewModelScope.launch {
            // Reconcile poll activity when badge toggles or the chat switch change availability.
            combine(anyBadgeEnabled, rumbleChatEnabled) { any, chat -> any || chat }
                .distinctUntilChanged()
                .collect { reconcileStatusPoll() }
        }
        viewModelScope.launch {
            // Master-switch flips clear the run-scoped feed immediately.
            rumbleChatEnabled
                .collect { enabled ->
                    if (!enabled) {
                        // Clear the feed before reconcile, which may stop the job and would leave
                        // messages kept.
                        historyPending = true
                        _messages.value = emptyList()
                        _chatStatus.value = ChatStatus.Disabled
                    }
                    // This runs on every emission, enabled or not. The combined collector above
                    // may reconcile the same change too, and the second call resolves to LEAVE or
                    // the same STOP.
                    reconcileStatusPoll()
                }
        }
    }

    fun setApiUrl(value: String) {
        viewModelScope.launch {
            // Trimmed so a whitespace-only entry is stored as blank, which stops polling and
            // clears state.
            store.setRumbleApiUrl(value.trim())
        }
    }

    fun setShowViewerCount(enabled: Boolean) {
        viewModelScope.launch { store.setRumbleShowViewerCount(enabled) }
    }

    fun setShowUptime(enabled: Boolean) {
        viewModelScope.launch { store.setRumbleShowUptime(enabled) }
    }

    fun setShowSentiment(enabled: Boolean) {
        viewModelScope.launch { store.setRumbleShowSentiment(enabled) }
    }

    fun setChatEnabled(enabled: Boolean) {
        viewModelScope.launch { store.setRumbleChatEnabled(enabled) }
    }

    /** Whether the overlay is resumed; gates the status badge poll. */
    fun setResumed(isResumed: Boolean) {
        // Repeated values return early so lifecycle callbacks don't re-run reconcile.
        if (resumed == isResumed) return
        resumed = isResumed
        reconcileStatusPoll()
    }

    /** Whether chat is on screen; an activation makes the next snapshot reseed the history divider. */
    fun setChatActive(active: Boolean) {
        if (chatActive == active) return
        chatActive = active
        // Only activation marks history pending; deactivation keeps the flag as it was.
        if (active) historyPending = true
        reconcileStatusPoll()
    }

    /**
     * Starts, restarts or stops the status poll from three gates:
     *
     *  1. **URL**: a blank URL stops the poll and clears status and chat; a poll bound to an old URL
     *     restarts onto the current one.
     *  2. **Status badge**: [resumed] AND [anyBadgeEnabled].
     *  3. **Chat history**: [chatActive] AND [rumbleChatEnabled].
     */
    internal fun reconcileStatusPoll() {
        val wantBadge = resumed && anyBadgeEnabled.value
        val wantChat = chatActive && rumbleChatEnabled.value
        // Inputs are evaluated in rumblePollAction's order, so a blank URL clears state even when
        // nothing wants polling.
        when (rumblePollAction(
            urlBlank = currentUrl.isBlank(),
            anythingWanted = wantBadge || wantChat,
            pollActive = statusPollJob?.isActive == true,
            samePolledUrl = polledUrl == currentUrl,
        )) {
            RumblePollAction.CLEAR_AND_STOP -> {
                // Blank URL: tear down and drop the stale status and chat.
                // historyPending makes the first successful poll after a URL edit add a new divider.
                statusPollJob?.cancel()
                statusPollJob = null
                // Null never equals currentUrl, so the next wanted reconcile restarts.
                polledUrl = null
                _channelStatus.value = ChannelStatus.Unknown
                historyPending = true
                _messages.value = emptyList()
                _chatStatus.value = ChatStatus.Disabled
            }
            // polledUrl is reset so that a later want always restarts instead of matching a dead
            // job.
            RumblePollAction.STOP -> { // Nothing wants polling: stop the job; KEEP status + messages (last known-good state).
                statusPollJob?.cancel()
                statusPollJob = null
                polledUrl = null
            }
            // Wanted and already running against the current URL: leave it alone.
            RumblePollAction.LEAVE -> Unit
            RumblePollAction.RESTART -> { // (Re)launch onto currentUrl.
                // Cancel the old job before launching, so at most one loop is referenced by
                // statusPollJob.
                statusPollJob?.cancel()
                polledUrl = currentUrl
                // Every restart, including a URL change, makes the next non-empty snapshot add a
                // divider.
                historyPending = true
                // The loop keeps the URL it was launched with and compares it to currentUrl after
                // each fetch to drop results from an edited URL.
                statusPollJob = viewModelScope.launch { pollLoop(currentUrl) }
            }
        }
    }

    private suspend fun pollLoop(url: String) {
        var statusFails = 0 // failure streak fed to nextRumbleChatStatus
        var emptyStatus = 0 // consecutive polls without a channel status
        var sinceTick = 0L // ms waited since the last fetch
        while (true) {
            // Checked before each fetch so a cancelled job stops without issuing another request.
            if (!currentCoroutineContext().isActive) return
            val body = fetchBody(url)
            // A poll whose URL was edited mid-flight must not write onto the new URL's state.
            if (url == currentUrl) {
                // The failure streak lives in this loop, so a restart resets it to zero.
                val badge = nextRumbleChatStatus(_chatStatus.value, body != null, statusFails, STATUS_FAIL_DECAY)
                statusFails = badge.failureStreak
                _chatStatus.value = badge.status
                // A missing status clears to Unknown at once when chat is not polled, and only after
                // STATUS_FAIL_DECAY consecutive misses while it is.
                val status = body?.let { withContext(Dispatchers.Default, RumbleStatusParseTask(it)) }
                when {
                    status != null -> {
                        _channelStatus.value = status
                        emptyStatus = 0
                    }
                    else -> {
                        emptyStatus++
                        if (emptyStatus >= if (chatActive && rumbleChatEnabled.value) STATUS_FAIL_DECAY else 1) {
                            _channelStatus.value = ChannelStatus.Unknown
                        }
                    }
                }
                // Parse chat only while there is a run-scoped feed to populate.
                if (body != null && chatActive && rumbleChatEnabled.value) {
                    // Parsing runs on Dispatchers.Default to keep large bodies off the main
                    // thread.
                    val recent = withContext(Dispatchers.Default, RumbleChatParseTask(body))
                    // Re-check the chat gate after the parse, which may have raced with chat being turned off.
                    if (chatActive && rumbleChatEnabled.value) {
                        // Take the pending flag and clear it before the emptiness check. An empty
                        // snapshot still consumes it, so no divider follows that restart.
                        val snapshotWantsDivider = historyPending
                        historyPending = false
                        if (recent.isNotEmpty()) {
                            val dividers = if (snapshotWantsDivider) listOf(rumbleHistoryDivider(recent)) else emptyList()
                            _messages.update { existing ->
                                val merged = (existing + recent + dividers).distinctBy { it.id }
                                // Sort before capping so the MAX_MESSAGES (120) cap is applied to
                                // the ordered list.
                                capChatRetention(merged.sortedWith(RumbleMessageComparator()), MAX_MESSAGES)
                            }
                        }
                    }
                }
            }
            // Reset even when the result was discarded for a stale URL, so the wait restarts after
            // every fetch.
            sinceTick = 0L
            // Wait in short slices, re-reading the chat gate so the interval follows the current state.
            while (true) {
                if (!currentCoroutineContext().isActive) return
                val chatIntervalMs = rumbleStatusPollIntervalMs(
                    chatWanted = chatActive && rumbleChatEnabled.value,
                    chatMs = STATUS_POLL_INTERVAL_MS,
                    badgeMs = BADGE_POLL_INTERVAL_MS,
                )
                val elapsedInterval = sinceTick
                if (elapsedInterval >= chatIntervalMs) break
                // The slice is capped by the time left, so a 60,000 ms badge wait runs as 60 wakes
                // of 1,000 ms. If chat turns on at sinceTick 7,000, the 5,000 ms interval already
                // counts as elapsed and the next fetch starts at once.
                val slice = minOf(POLL_WAKE_SLICE_MS, chatIntervalMs - elapsedInterval)
                // sinceTick grows by the actual slice, so the sum matches the interval exactly.
                delay(slice); sinceTick += slice
            }
        }
    }

    /**
     * epochMs is null when no message in the window has a timestamp.
     */
    private fun rumbleHistoryDivider(window: List<ChatMessage>): ChatMessage = ChatMessage(
        "rumble-history-divider-${historyDividerSeq++}",
        "",
        "loaded from history",
        null,
        // Carries the newest history timestamp so the sort places it right after the loaded messages.
        epochMs = window.mapNotNull { it.epochMs }.maxOrNull(),
        platform = ChatPlatform.RUMBLE,
        isDivider = true
    )

    private suspend fun fetchBody(url: String): String? =
        withContext(Dispatchers.IO, RumbleFetchTask(url, this))

    // The badge text for one set of inputs; a live uptime re-ticks every second.
    private fun rumbleBadgeFlow(url: String, status: ChannelStatus, viewers: Boolean, uptime: Boolean, sentiment: Boolean): Flow<String?> =
        flow { RumbleBadgeTransform()(this, BadgeInputs(url, status, viewers, uptime, sentiment)) }

    override fun onCleared() {
        super.onCleared()
        // Cancel the poll before shutting the client so the loop does not issue new calls on a
        // closed client.
        statusPollJob?.cancel()
        shutdownOffMainThread(client)
    }
}

/**
 * Decides whether Rumble polling should change this tick, and if so, how.
 *
 * @param urlBlank whether there is no usable chat URL.
 * @param anythingWanted whether any consumer currently wants Rumble chat or badge data.
 * @param pollActive whether polling is already running.
 * @param samePolledUrl whether the current URL matches the one being polled.
 */
fun rumblePollAction(
    urlBlank: Boolean,
    anythingWanted: Boolean,
    pollActive: Boolean,
    samePolledUrl: Boolean,
): RumblePollAction = when {
    // Blank comes first: clearing must win over STOP, which would keep stale data.
    urlBlank -> RumblePollAction.CLEAR_AND_STOP
    !anythingWanted -> RumblePollAction.STOP
    // An inactive job, or one bound to another URL, falls through to RESTART.
    pollActive && samePolledUrl -> RumblePollAction.LEAVE
    else -> RumblePollAction.RESTART
}

/**
 * Poll interval for the Rumble status clients: [chatMs] while chat is wanted, otherwise
 * [badgeMs].
 */
fun rumbleStatusPollIntervalMs(
    chatWanted: Boolean,
    chatMs: Long,
    badgeMs: Long,
): Long = if (chatWanted) chatMs else badgeMs
