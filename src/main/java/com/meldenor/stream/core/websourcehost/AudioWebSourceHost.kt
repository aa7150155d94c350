package com.meldenor.stream.core.websourcehost

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.SystemClock
import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.meldenor.stream.core.websource.RecreateDecision
import com.meldenor.stream.core.websource.WebSource
import com.meldenor.stream.core.websource.WebSourceRecreatePolicy

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Creates, tears down, and keeps alive one hidden WebView per enabled web
 * audio source.
 *
 * Views and the foreground service are re-derived by [applySync] /
 * [reconcileService] after every transition:
 * - views are only created while [appVisible] or [serviceRunning];
 * - the foreground service is started once views exist while the app is
 *   visible, and stopped when no views and no pending recreates remain;
 * - a pending crash recreate ([pendingRecreates]) keeps the service running
 *   until the recreate fires.
 *
 * Must be used from the main thread.
 */
class AudioWebSourceHost(
    private val context: Context,
    private val audioSources: Flow<List<WebSource>>,
    private val notificationConfig: AudioWebSourceNotificationConfig,
) {
    /**
     * Main.immediate runs launches already on the main thread without a redispatch. SupervisorJob
     * keeps one failed child from cancelling the source collector or other timers.
     */
    private val mainScope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob())

    private data class Hosted(val webView: WebView, val url: String)
    private val hosted = LinkedHashMap<String, Hosted>()
    private var bound = false

    /** True while the app UI is visible (see [setAppVisible]). */
    private var appVisible = false

    /** True while the foreground audio service runs (views and/or pending recreates). */
    private var serviceRunning = false

    /** Most recent enabled-source list from `audioSources` (main thread). */
    private var lastSources: List<WebSource> = emptyList()

    /**
     * Crash-recreate backoff. Ids whose source vanished or whose URL
     * changed are dropped via [WebSourceRecreatePolicy.forget] in [applySync].
     */
    private val recreatePolicy = WebSourceRecreatePolicy(
        now = { SystemClock.elapsedRealtime() },
    )

    /**
     * Ids the service has permanently given up recreating (the policy returned
     * [RecreateDecision.GiveUp]). Cleared when a source is explicitly dropped
     * from the desired set (toggled off / deleted) or its URL changes, so
     * re-enabling it starts fresh. Main dispatcher.
     */
    private val givenUp = HashSet<String>()

    /**
     * Ids whose recreate has been scheduled but not yet fired; they keep the
     * foreground service running until the recreate fires. Main dispatcher.
     */
    private val pendingRecreates = HashSet<String>()

    /** Pending backoff timers, so a source removed/disabled mid-wait can be cancelled. */
    private val retryJobs = HashMap<String, Job>()

    /** Last-seen URL per source id, to detect a URL change for [applySync]. */
    private val lastUrls = HashMap<String, String>()

    /** Registered "reload on reconnect" network callback, or null if not registered. */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Whether the [networkCallback]'s registration-time `onAvailable` has been
     * swallowed. `@Volatile`: written from the connectivity callback thread
     * and from the main thread.
     */
    @Volatile
    private var sawInitialDefault = false

    /**
     * Null when the service is unavailable. In that case reconnect reloads are never registered.
     */
    private val connectivity: ConnectivityManager? =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    /** Start collecting [audioSources]. Idempotent. */
    fun bind() {
        // Never reset, so a second bind neither re-collects nor re-registers.
        if (bound) return
        bound = true

        registerNetworkReconnect()

        mainScope.launch {
            // Only changes to the enabled list reach applySync. An edit to a disabled source emits
            // the same list and is dropped by distinctUntilChanged.
            audioSources.map { sources -> sources.filter { it.enabled } }.distinctUntilChanged().collect {
                lastSources = it
                applySync()
            }
        }
    }

    /** Update the visibility gate. Gaining visibility (re)creates views. */
    fun setAppVisible(visible: Boolean) {
        appVisible = visible
        // Losing visibility tears nothing down. Existing views keep playing, and only new creation
        // is gated.
        if (visible) applySync()
    }

    /** Derive {create, destroy, navigate} from the desired [lastSources] diff. */
    private fun applySync() {
        val desired = lastSources.filter { it.enabled }
        val desiredIds = desired.map { it.id }.toSet()

        // Removals: tear down, clear backoff state (a re-enable starts fresh).
        // Includes ids that only have per-id state (last URL, pending recreate,
        // given up) so a toggled-off source clears those too. Taken as a
        // single snapshot, so nothing iterates a map that destroy() mutates.
        val removed = (hosted.keys + lastUrls.keys + pendingRecreates + givenUp)
            .filterNot { it in desiredIds }.toSet()
        for (id in removed) {
            // Both paths reset the backoff. destroy does it itself, and ids with only leftover
            // state are reset directly.
            if (hosted.containsKey(id)) destroy(id) else recreatePolicy.forget(id)
            retryJobs.remove(id)?.cancel()
            pendingRecreates.remove(id)
            givenUp.remove(id)
            lastUrls.remove(id)
        }

        // Read once before the loop, since create never changes appVisible or serviceRunning.
        val canCreate = appVisible || serviceRunning
        for (s in desired) {
            // put returns null for an id seen for the first time, so a new source is never treated
            // as a URL change.
            val previousUrl = lastUrls.put(s.id, s.url)
            // Clean slate if the URL changed: cancel any pending retry and
            // reset the backoff so a fresh URL gets fresh recovery treatment
            // rather than stacking two retry chains.
            if (previousUrl != null && previousUrl != s.url) {
                recreatePolicy.forget(s.id)
                givenUp.remove(s.id)
                retryJobs.remove(s.id)?.cancel()
                pendingRecreates.remove(s.id)
            }
            val h = hosted[s.id]
            if (h == null) {
                // A given-up or pending-recreate source is not created here.
                if (canCreate && s.id !in givenUp && s.id !in pendingRecreates) create(s)
            } else if (h.url != s.url) {
                // A URL change on a live view navigates in place and keeps the same WebView,
                // rather than recreating it.
                h.webView.loadUrl(s.url)
                hosted[s.id] = h.copy(url = s.url)
            }
        }
        reconcileService()
    }

    /** Start or stop the foreground service to match the hosted views. */
    private fun reconcileService() {
        // The service is never started while the app is hidden. With no service, hidden views are
        // not created either, so backgrounding alone does not bring the service up.
        if (hosted.isNotEmpty() && appVisible && !serviceRunning) {
            // Only started once views exist while the app is visible.
            serviceRunning = AudioWebSourceService.start(context, notificationConfig)
        } else if (hosted.isEmpty() && pendingRecreates.isEmpty() && serviceRunning) {
            AudioWebSourceService.stop(context)
            serviceRunning = false
        }
    }

    private fun create(s: WebSource) {
        try {
            val wv = WebView(context)
            wv.webViewClient = SourceWebViewClient(s.id)
            wv.settings.apply {
                javaScriptEnabled = true
                // Critical: without this, <video>/<audio> autoplay is blocked.
                mediaPlaybackRequiresUserGesture = false
                domStorageEnabled = true
                // Untrusted user-configured page: no local file or
                // content provider access from inside it.
                allowFileAccess = false
                allowContentAccess = false
            }
            // Keep the view active even though it is never shown.
            wv.onResume()
            // Keep JS timers + media alive while paused/app-backgrounded.
            wv.resumeTimers()
            wv.loadUrl(s.url)
            // Stored only after setup succeeds. A throw leaves no entry, so a later applySync
            // tries create again.
            hosted[s.id] = Hosted(wv, s.url)
        } catch (e: Exception) {
            // Defensive: never let a WebView init failure (e.g. disabled WebView
            // package) crash the streamer. Audio just won't host for this source.
            Log.e(TAG, "WebView setup failed for source ${s.id}", e)
        }
    }

    private fun destroy(id: String) {
        // An explicit teardown resets the crash count, so a source that is later re-added does not
        // inherit old failures.
        recreatePolicy.forget(id)
        hosted.remove(id)?.let { h ->
            h.webView.apply {
                // Stop media before destroying.
                loadUrl("about:blank")
                // The view is paused after the blank page, so no timers or media keep running
                // before destroy.
                onPause()
                destroy()
            }
        }
    }

    /**
     * Reload every host WebView, so a tab blocked by a brief outage comes
     * back when the network does. Main dispatcher.
     */
    fun reloadAll() {
        // The connectivity callback calls this off the main thread. Launching on the main scope
        // keeps hosted and the WebViews touched only from the main thread.
        mainScope.launch { hosted.values.forEach { it.webView.reload() } }
    }

    /**
     * `registerDefaultNetworkCallback` fires `onAvailable` immediately at
     * registration if a network is already present. The first `onAvailable`
     * therefore establishes a baseline instead of reloading (a registration
     * while no network exists yet still reloads: the event that creates the
     * default network is a genuine reconnect). A later loss followed by
     * a new `onAvailable` still reloads.
     */
    private fun registerNetworkReconnect() {
        val cm = connectivity ?: return
        if (networkCallback != null) return // already registered
        // No network at all means the first onAvailable is a genuine
        // reconnection and must reload; with a network present, that first
        // callback is the registration artifact to swallow.
        sawInitialDefault = cm.activeNetwork == null
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // If a network exists at registration, its first onAvailable only sets the flag.
                // After a loss, the next onAvailable reaches reloadAll.
                if (!sawInitialDefault) {
                    sawInitialDefault = true
                    return
                }
                reloadAll()
            }
        }
        try {
            cm.registerDefaultNetworkCallback(callback)
            networkCallback = callback
        } catch (e: Throwable) {
            // A session without reconnect reloads is the safe fallback,
            // not a crash.
            Log.w(TAG, "registerDefaultNetworkCallback failed: ${e.message}")
        }
    }

    private inner class SourceWebViewClient(private val id: String) : WebViewClient() {

        /**
         * A page navigating away (e.g. to an app or store link) must not
         * replace a headless audio source's page — drop anything not plain
         * https.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // Returning true cancels the navigation. Only https returns false and is loaded. A
            // null scheme compares unequal, so it is blocked too.
            return !request.url.scheme.equals("https", ignoreCase = true)
        }

        /**
         * Renderer crashed/was killed: destroy the dead view and, per the
         * [recreatePolicy] backoff, schedule a fresh one. Returning `true`
         * means "handled" so the system doesn't kill the host process.
         * The recreate is held to the current foreground/service gate so a
         * backgrounded/stopped streamer doesn't quietly restart a renderer.
         */
        override fun onRenderProcessGone(
            view: WebView,
            detail: RenderProcessGoneDetail?
        ): Boolean {
            Log.w(TAG, "WebView renderer gone for source $id (crashed=${detail?.didCrash()})")
            val current = hosted[id]
            // Compared by identity, so a late callback from a view that has already been replaced
            // can never tear down the live view stored under the same id.
            if (current == null || current.webView !== view) {
                view.destroy() // stale callback from a view we already replaced.
                return true
            }
            // Removed from hosted before destroying, so the map never holds a dead renderer's
            // view.
            hosted.remove(id)
            view.destroy()
            val stillWanted = lastSources.firstOrNull { it.id == id && it.enabled }
            // Foreground gate: a crashed renderer that isn't wanted or can't
            // be created right now stays down; applySync recreates it once
            // the app becomes visible.
            if (stillWanted == null || (!appVisible && !serviceRunning)) {
                // If this was the last view and nothing is pending, this stops the service.
                reconcileService()
                return true
            }
            when (val decision = recreatePolicy.onRendererGone(id)) {
                is RecreateDecision.Retry -> {
                    Log.w(
                        TAG,
                        "source $id: renderer crashed (#${recreatePolicy.failureCount(id)}); " +
                            "recreating in ${decision.delayMs}ms"
                    )
                    // Replace any prior pending retry, then hold the service
                    // for this pending recreate and re-check the visibility
                    // gate when it fires (applySync would also create, but
                    // only on the next source change, so do it here).
                    retryJobs.remove(id)?.cancel()
                    // Added before the timer is launched, so any reconcileService call during the
                    // wait sees this id and keeps the service running even though hosted no longer
                    // holds a view for it.
                    pendingRecreates.add(id)
                    val wait = decision.delayMs
                    retryJobs[id] = mainScope.launch {
                        delay(wait)
                        // Cleared before create runs, so if creation throws or is gated off, the
                        // reconcileService below can stop the service instead of holding it for a
                        // recreate that will never happen.
                        pendingRecreates.remove(id)
                        retryJobs.remove(id)
                        // Re-check: the source may have been recreated, given
                        // up, removed or disabled in the meantime.
                        if (id !in hosted && id !in givenUp) {
                            lastSources.firstOrNull { it.id == id && it.enabled }?.let {
                                if (appVisible || serviceRunning) create(it)
                            }
                        }
                        reconcileService()
                    }
                }
                RecreateDecision.GiveUp -> {
                    // Sustained crash loop — give up. applySync won't recreate
                    // it either, so it stays down until it is re-enabled or its
                    // URL changes (then the policy is reset).
                    givenUp.add(id)
                    Log.e(
                        TAG,
                        "source $id kept crashing its renderer; disabling it " +
                            "(edit its URL or toggle it off/on to retry)"
                    )
                    reconcileService()
                }
            }
            return true
        }
    }

    private companion object {
        const val TAG = "MeldeNorStream"
    }
}
