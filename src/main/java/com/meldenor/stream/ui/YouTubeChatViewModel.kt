package com.meldenor.stream.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldenor.stream.core.chat.ChatMessage
import com.meldenor.stream.core.chat.ChatPlatform
import com.meldenor.stream.core.chat.ChatStatus
import com.meldenor.stream.core.chat.YouTubeBackoffClass
import com.meldenor.stream.core.chat.capChatRetention
import com.meldenor.stream.core.chat.nextRumbleChatStatus
import com.meldenor.stream.core.chat.parseActiveLiveChatId
import com.meldenor.stream.core.chat.parseYouTubeChat
import com.meldenor.stream.core.chat.youTubeBackoffClass
import com.meldenor.stream.core.chat.youTubeChatErrorReason
import com.meldenor.stream.settings.AppSettingsStore
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.Dispatchers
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
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

// YouTube live chat polling. Parses the live broadcast's chat into `ChatMessage`s with
// `ChatPlatform.YOUTUBE`, using the persisted API key + video URL.
//
// Polling:
//   * `videos?part=liveStreamingDetails` → activeLiveChatId,
//   * `liveChat/messages` for fresh messages + `offlineAt` status,
//   * it waits `pollingIntervalMillis` (with a floor) between successful polls, and backs off hard on quota.
@HiltViewModel
class YouTubeChatViewModel @Inject constructor(
    private val store: AppSettingsStore,
) : ViewModel() {

    /**
     * A call timeout bounds the whole request, including the body read, at 15 s.
     */
    internal val client = OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build()
    internal val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val messages: StateFlow<List<ChatMessage>> = _messages.asStateFlow()

    private val _chatStatus = MutableStateFlow<ChatStatus>(ChatStatus.Disabled)
    val chatStatus: StateFlow<ChatStatus> = _chatStatus.asStateFlow()

    val apiKey = store.youtubeApiKey.stateIn(viewModelScope, SharingStarted.Eagerly, "")
    val videoUrl = store.youtubeVideoUrl.stateIn(viewModelScope, SharingStarted.Eagerly, "")

    /**
     * Master YouTube-chat opt-in (default OFF), persisted via [AppSettingsStore]. Polling only runs
     * while this is on, alongside the Chat-tab visibility ([chatActive]) and a non-empty config.
     */
    val youtubeChatEnabled = store.youtubeChatEnabled.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** Whether YouTube chat is configured, derived from the stored key and video URL. */
    val configured = combine(store.youtubeApiKey, store.youtubeVideoUrl, YouTubeChatConfiguredCombiner())
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * Two signals besides the opt-in and config gate the polling loop:
     *  - [setResumed]: lifecycle pause/resume — chat never polls while paused.
     *  - [setChatActive]: the Chat tab's visibility — polling stops while the tab isn't active.
     *
     * [reconcile] starts/stops [pollJob] and manages the chatStatus flow based on ALL signals.
     */
    private var resumed = false
    private var chatActive = false
    private var pollJob: Job? = null
    /** The `key|videoId` the current [pollJob] was started for. */
    private var polledConfig: String? = null
    /** The current `key|videoId` configuration; empty when unconfigured. Read by the polling loop. */
    internal var currentConfig = ""

    /**
     * Whether the next successful poll carrying messages should append a static "loaded from history"
     * divider line. Armed when the Chat tab becomes active and whenever the poll is restarted or cleared.
     */
    internal var historyPending = true
    /** Monotonic counter for the synthesized divider's `ChatMessage.id` (see [historyDivider]). */
    private var historyDividerSeq = 0

    init {
        viewModelScope.launch {
            combine(store.youtubeApiKey, store.youtubeVideoUrl, store.youtubeChatEnabled, YouTubeChatConfigKeyCombiner())
                .distinctUntilChanged()
                .collect(YouTubeChatConfigCollector(this@YouTubeChatViewModel))
        }
        viewModelScope.launch {
            youtubeChatEnabled.collect(YouTubeChatEnabledChangeCollector(this@YouTubeChatViewModel))
        }
    }

    /**
     * Values are trimmed before persisting, so stray whitespace never reaches the URL or key.
     */
    fun setApiKey(value: String) { viewModelScope.launch { store.setYoutubeApiKey(value.trim()) } }
    fun setVideoUrl(value: String) { viewModelScope.launch { store.setYoutubeVideoUrl(value.trim()) } }
    fun setChatEnabled(enabled: Boolean) { viewModelScope.launch { store.setYoutubeChatEnabled(enabled) } }

    /** Lifecycle pause/resume entry — chat never polls while paused. */
    fun setResumed(isResumed: Boolean) {
        // Repeated calls with the same value are ignored, so lifecycle callbacks don't trigger
        // redundant reconciles.
        if (resumed == isResumed) return
        resumed = isResumed
        reconcile()
    }

    /**
     * Chat-tab visibility entry. Leaving the tab stops polling; becoming active arms [historyPending]
     * so the first poll's backlog gets the history divider.
     */
    fun setChatActive(active: Boolean) {
        // The early return keeps repeated "active" calls from re-arming the divider mid-session.
        if (chatActive == active) return
        chatActive = active
        // Only activation re-arms the divider; leaving the tab does not clear it.
        if (active) historyPending = true
        reconcile()
    }

    // Starts, restarts, stops or clears the poll according to the lifecycle, tab, opt-in and config state.
    internal fun reconcile() {
        // All four must hold. youtubeChatEnabled reads false until the store emits, so nothing
        // polls before settings load.
        val shouldPoll = resumed && chatActive && youtubeChatEnabled.value && currentConfig.isNotEmpty()
        // Argument order matches youTubePollAction. An active job whose polledConfig differs from
        // currentConfig counts as not the same and gets restarted.
        when (youTubePollAction(currentConfig.isEmpty(), shouldPoll, pollJob?.isActive == true, polledConfig == currentConfig)) {
            YouTubePollAction.CLEAR_AND_STOP -> {
                pollJob?.cancel()
                pollJob = null
                polledConfig = null
                _messages.value = emptyList()
                // Re-arms the divider so the next configured poll marks its backlog again.
                historyPending = true
                _chatStatus.value = ChatStatus.Disabled
            }
            // polledConfig and messages survive here, so a later RESTART with the same config
            // keeps them.
            YouTubePollAction.STOP -> {
                pollJob?.cancel()
                pollJob = null
            }
            YouTubePollAction.LEAVE -> Unit
            YouTubePollAction.RESTART -> {
                // Messages are cleared only when swapping to a different config. A first start
                // (polledConfig null) or a restart after STOP with the same config keeps the shown
                // messages.
                val replacing = polledConfig != null && polledConfig != currentConfig
                pollJob?.cancel()
                polledConfig = currentConfig
                historyPending = true
                if (replacing) {
                    _messages.value = emptyList()
                    _chatStatus.value = ChatStatus.Connecting
                }
                // The loop gets the config string by value. It returns once currentConfig moves
                // on, so an old loop can't write into the new state.
                pollJob = viewModelScope.launch { pollLoop(currentConfig) }
            }
        }
    }

    /**
     * Polls the live broadcast's chat. First resolves `activeLiveChatId` (videos endpoint), then loops
     * `liveChat/messages` honouring `pollingIntervalMillis` and `nextPageToken`, backing off on errors
     * and quota. Returns as soon as a fetch completes while [config] is no longer [currentConfig].
     */
    private suspend fun pollLoop(config: String) {
        // Splits at the first '|': text before it is the key, the rest is the video id.
        val sep = config.indexOf('|')
        val apiKey = config.substring(0, sep)
        val videoId = config.substring(sep + 1)
        var chatId: String? = null
        var pageToken: String? = null
        var failures = 0
        while (currentCoroutineContext().isActive) {
            if (chatId == null) {
                val activeChatRead = fetchBody(videosUrl(videoId, apiKey))
                // fetchBody suspends, and the config may change meanwhile. Returning here stops a
                // stale loop from writing status or messages.
                if (config != currentConfig) return
                chatId = activeChatRead.body?.let { parseActiveLiveChatId(it) }
                if (chatId == null) {
                    // Offline / pre-start / transient: back off and re-resolve (the broadcast may go live).
                    _chatStatus.value = statusFor(failures++)
                    delay(backoffFor(activeChatRead.body, RESOLVE_RETRY_MS))
                    continue
                }
                // A page token belongs to the previous chat id, so paging restarts once a chat is
                // resolved.
                pageToken = null
                failures = 0
            }
            val messagePageRead = fetchBody(liveChatUrl(chatId, pageToken, apiKey))
            if (config != currentConfig) return
            // The error reason is read even from a non-ok response, because error bodies carry it.
            val errorReason = messagePageRead.body?.let { youTubeChatErrorReason(it) }
            val page = if (messagePageRead.ok) parseYouTubeChat(messagePageRead.body) else null
            when {
                // The chat has ended or is gone: pause, then re-resolve the chat id.
                errorReason == "liveChatEnded" || errorReason == "liveChatNotFound" || page?.offlineAt != null -> {
                    _chatStatus.value = ChatStatus.Reconnecting(1)
                    delay(RESOLVE_RETRY_MS)
                    // Failures are not reset here; the streak carries into re-resolution.
                    chatId = null
                }
                else -> {
                    val ok = messagePageRead.ok && errorReason == null
                    val next = nextRumbleChatStatus(_chatStatus.value, ok, failures, FAIL_DECAY)
                    failures = next.failureStreak
                    _chatStatus.value = next.status
                    if (ok && page != null) {
                        // The pending flag is consumed by the first good page even if it is empty.
                        // In that case no divider is added for that session.
                        val seedingHistory = historyPending
                        historyPending = false
                        if (page.messages.isNotEmpty()) {
                            val divider = if (seedingHistory) listOf(historyDivider(page.messages)) else emptyList()
                            // The dedupe keeps the first copy per id, so messages already held win
                            // over refetched ones. The list is sorted before capping, so the cap
                            // trims by order.
                            _messages.update { prev ->
                                val seen = HashSet<String>()
                                (prev + page.messages + divider).filter { seen.add(it.id) }
                                    .sortedWith(YouTubeMessageComparator())
                                    .let { capChatRetention(it, MAX_MESSAGES) }
                            }
                        }
                        // If the server omits a token, the last one is reused rather than
                        // restarting from the backlog.
                        pageToken = page.nextPageToken ?: pageToken
                        // Wait the server's polling interval, but never less than the floor.
                        delay(maxOf(page.pollingIntervalMillis ?: 0L, POLL_FLOOR_MS))
                    } else {
                        delay(backoffFor(messagePageRead.body, POLL_FLOOR_MS))
                    }
                }
            }
        }
    }

    private fun statusFor(priorFailures: Int): ChatStatus =
        nextRumbleChatStatus(_chatStatus.value, false, priorFailures, FAIL_DECAY).status

    /**
     * TRANSIENT keeps the caller's base delay. QUOTA waits a full minute, and any other error
     * waits 15 s.
     */
    private fun backoffFor(body: String?, base: Long): Long = when (youTubeBackoffClass(body?.let { youTubeChatErrorReason(it) })) {
        YouTubeBackoffClass.TRANSIENT -> base
        YouTubeBackoffClass.QUOTA -> QUOTA_BACKOFF_MS
        YouTubeBackoffClass.OTHER_ERROR -> ERROR_BACKOFF_MS
    }

    internal data class Fetch(val ok: Boolean, val body: String?)

    private fun videosUrl(videoId: String, key: String): String = "https://www.googleapis.com/youtube/v3/videos".toHttpUrl().newBuilder()
        .addQueryParameter("part", "liveStreamingDetails").addQueryParameter("id", videoId)
        .addQueryParameter("key", key).build().toString()

    private fun liveChatUrl(chatId: String, pageToken: String?, key: String): String {
        val b = "https://www.googleapis.com/youtube/v3/liveChat/messages".toHttpUrl().newBuilder()
            .addQueryParameter("liveChatId", chatId).addQueryParameter("part", "snippet,authorDetails")
        /**
         * Null or blank tokens are omitted, which requests the first page.
         */
        if (!pageToken.isNullOrBlank()) b.addQueryParameter("pageToken", pageToken)
        return b.addQueryParameter("key", key).build().toString()
    }

    // Performs the request on the IO dispatcher.
    internal suspend fun fetchBody(url: String): Fetch =
        withContext(Dispatchers.IO, YouTubeChatFetchTask(url, this))

    // Synthesized system line stamped with the newest message time of the loaded window.
    private fun historyDivider(window: List<ChatMessage>): ChatMessage =
        ChatMessage(
            "youtube-history-divider-${historyDividerSeq++}",
            "",
            "loaded from history",
            null,
            epochMs = window.mapNotNull { it.epochMs }.maxOrNull(),
            platform = ChatPlatform.YOUTUBE,
            isDivider = true,
        )

    // Releases the HTTP client without blocking the main thread.
    override fun onCleared() {
        super.onCleared()
        // The job is cancelled before the client shuts down, so no new request starts on a closing
        // client.
        pollJob?.cancel()
        shutdownOffMainThread(client)
    }

    private companion object {
        const val RESOLVE_RETRY_MS = 15_000L
        const val POLL_FLOOR_MS = 3_000L
        const val ERROR_BACKOFF_MS = 15_000L
        const val QUOTA_BACKOFF_MS = 60_000L
        const val FAIL_DECAY = 3
        const val MAX_MESSAGES = 120
    }
}

/**
 * Pure polled-lifecycle decision.
 *
 * A disable (`configEmpty`) ALWAYS clears and stops — even while `wanted` is false. Otherwise a poll
 * that is not wanted stops; a running poll with the same config is left alone; anything else
 * restarts. A key rotation (running, config differs) restarts.
 */
internal fun youTubePollAction(
        configEmpty: Boolean,
        wanted: Boolean,
        pollActive: Boolean,
        samePolledConfig: Boolean,
): YouTubePollAction = when {
    // Checked first, so an empty config clears state even when polling isn't wanted.
    configEmpty -> YouTubePollAction.CLEAR_AND_STOP
    !wanted -> YouTubePollAction.STOP
    // A job that finished or returned is not active, so it falls through to RESTART.
    pollActive && samePolledConfig -> YouTubePollAction.LEAVE
    else -> YouTubePollAction.RESTART
}
