package com.meldenor.stream.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldenor.stream.core.chat.ChannelStatus
import com.meldenor.stream.settings.AppSettingsStore
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

/**
 * YouTube live stream status badge. Two independent toggles (persisted in [AppSettingsStore]):
 *  - Viewer count
 *  - Stream uptime
 *
 * Polling only runs while the screen is resumed, an API key and video URL are configured and at
 * least one toggle is on, so with both off it makes zero network requests.
 *
 * The badge calls the YouTube Data API `/youtube/v3/videos` endpoint directly with the configured
 * key. Two failed polls in a row reset the status to [ChannelStatus.Unknown].
 */
@HiltViewModel
class YouTubeStatusViewModel @Inject constructor(
    private val store: AppSettingsStore,
) : ViewModel() {

    /**
     * callTimeout bounds the whole call, including connect and body read, at 15 seconds.
     */
    internal val client: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(15, TimeUnit.SECONDS)
        .build()

    // Last polled channel status; reset to Unknown after repeated failures or a config change.
    private val _status = MutableStateFlow<ChannelStatus>(ChannelStatus.Unknown)

    val configured: StateFlow<Boolean> = combine(
        store.youtubeApiKey,
        store.youtubeVideoUrl,
        YouTubeStatusConfiguredCombiner(),
    ).stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * These are the defaults until the store emits: viewer count on, uptime off.
     */
    val showViewerCount: StateFlow<Boolean> = store.youtubeShowViewerCount
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)
    val showUptime: StateFlow<Boolean> = store.youtubeShowUptime
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    private val anyBadgeEnabled: StateFlow<Boolean> = combine(
        store.youtubeShowViewerCount,
        store.youtubeShowUptime,
        YouTubeAnyBadgeEnabledCombiner(),
    ).stateIn(viewModelScope, SharingStarted.Eagerly, false)

    @OptIn(ExperimentalCoroutinesApi::class)
    val youtubeBadge: StateFlow<String?> = combine(
        configured,
        _status,
        showViewerCount,
        showUptime,
        YouTubeBadgeInputsCombiner(),
    ).transformLatest(YouTubeBadgeTransform())
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /** Poll loop owner, so only one is ever in flight and re-keys cancel the prior one. */
    private var pollJob: Job? = null
    /** Config the poll loop was last started for. Null once polling is cleared. */
    private var polledTarget: String? = null
    private var resumed: Boolean = false

    /** Current API key and video source, joined by '|'; empty when not configured. */
    internal var currentConfig: String = ""

    init {
        viewModelScope.launch {
            // distinctUntilChanged means reconcile runs only on a real change to the key or URL.
            combine(store.youtubeApiKey, store.youtubeVideoUrl, YouTubeStatusConfigKeyCombiner())
                .distinctUntilChanged()
                .collect(YouTubeStatusConfigCollector(this@YouTubeStatusViewModel))
        }
        viewModelScope.launch {
            anyBadgeEnabled.collect(YouTubeAnyBadgeEnabledCollector(this@YouTubeStatusViewModel))
        }
    }

    fun setShowViewerCount(enabled: Boolean) {
        viewModelScope.launch { store.setYoutubeShowViewerCount(enabled) }
    }

    fun setShowUptime(enabled: Boolean) {
        viewModelScope.launch { store.setYoutubeShowUptime(enabled) }
    }

    fun setResumed(isResumed: Boolean) {
        // Repeated lifecycle callbacks with the same value are ignored, so they don't reconcile
        // again.
        if (resumed == isResumed) return
        resumed = isResumed
        reconcile()
    }

    internal fun reconcile() {
        // Reading anyBadgeEnabled.value here relies on its Eager sharing, so it is current even
        // when nothing collects it.
        val visible = resumed && currentConfig.isNotEmpty() && anyBadgeEnabled.value
        when (youTubePollAction(currentConfig.isEmpty(), visible, pollJob?.isActive == true, polledTarget == currentConfig)) {
            YouTubePollAction.CLEAR_AND_STOP -> {
                pollJob?.cancel()
                pollJob = null
                polledTarget = null
                _status.value = ChannelStatus.Unknown
            }
            // Pausing while not visible keeps polledTarget and the last status, so resuming with
            // the same config shows the old value until the next poll.
            YouTubePollAction.STOP -> {
                pollJob?.cancel()
                pollJob = null
            }
            YouTubePollAction.LEAVE -> Unit
            YouTubePollAction.RESTART -> {
                // Status is blanked only when switching from an earlier target to a different one.
                // A first start, or a restart after STOP with the same config, keeps the last
                // status shown.
                val changed = polledTarget != null && polledTarget != currentConfig
                pollJob?.cancel()
                polledTarget = currentConfig
                if (changed) _status.value = ChannelStatus.Unknown
                pollJob = viewModelScope.launch {
                    pollLoop(currentConfig)
                }
            }
        }
    }

    private suspend fun pollLoop(tag: String) {
        // The key is everything before the first '|' and the source is the rest, matching how
        // currentConfig is joined.
        val sep = tag.indexOf('|')
        val apiKey = tag.substring(0, sep)
        val source = tag.substring(sep + 1)
        var failures = 0
        while (coroutineContext.isActive) {
            val body = fetchBody(videosUrl(source, apiKey))
            // The config may have changed while the request was in flight. A stale response is
            // dropped here so it cannot overwrite the status for a newer key or video.
            if (tag != currentConfig) return
            val st = body?.let { withContext(Dispatchers.Default, YouTubeStatusParseTask(it)) }
            if (st != null) {
                _status.value = st
                failures = 0
            } else {
                // One failed poll keeps the previous status. Only STATUS_FAIL_DECAY (2) failures
                // in a row reset it, and any success clears the count.
                failures++
                if (failures >= STATUS_FAIL_DECAY) _status.value = ChannelStatus.Unknown
            }
            delay(STATUS_POLL_INTERVAL_MS)
            if (!coroutineContext.isActive) return
        }
    }

    private fun videosUrl(videoId: String, key: String): String {
        // Query params are URL-encoded by the builder, never concatenated.
        val base = "https://www.googleapis.com/youtube/v3/videos".toHttpUrl()
        return base.newBuilder()
            .addQueryParameter("part", "liveStreamingDetails")
            .addQueryParameter("id", videoId)
            .addQueryParameter("key", key)
            .build()
            .toString()
    }

    internal suspend fun fetchBody(url: String): String? =
        withContext(Dispatchers.IO, YouTubeStatusFetchTask(url, this))

    override fun onCleared() {
        super.onCleared()
        // The poll is cancelled before the client is shut down.
        pollJob?.cancel()
        shutdownOffMainThread(client)
    }

    internal data class BadgeInputs(
        val configured: Boolean,
        val status: ChannelStatus,
        val viewers: Boolean,
        val uptime: Boolean,
    )

    internal companion object {
        const val MARKER = "Y"
        const val STATUS_FAIL_DECAY = 2
        const val STATUS_POLL_INTERVAL_MS = 60_000L
        const val UPTIME_TICK_MS = 1_000L
    }
}
