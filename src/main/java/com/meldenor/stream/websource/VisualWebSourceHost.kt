/*
 * Renders each enabled visual web source as a WebView drawn offscreen into a compositor overlay
 * surface. bind() merges the current compositor engine with the visual sources from settings, and
 * applySync brings the hosted map in line with them: it registers, updates or removes overlays,
 * and a new size starts a new surface generation. When the engine reports a ready surface,
 * onSurfaceReady builds a virtual display, a Presentation on it and a WebView inside that,
 * skipping surfaces from stale generations. When a renderer dies, the recreate policy either
 * schedules a delayed rebuild of the WebView or gives up on the source until its URL, CSS or size
 * changes, or until it is removed.
 */
package com.meldenor.stream.websource

import android.Manifest
import android.app.Presentation
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.ColorDrawable
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.os.SystemClock
import android.util.DisplayMetrics
import android.util.Log
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.meldenor.stream.core.gl.CompositorEngine
import com.meldenor.stream.core.gl.WebOverlaySurface
import com.meldenor.stream.core.websource.RecreateDecision
import com.meldenor.stream.core.websource.WebSource
import com.meldenor.stream.core.websource.WebSourceCodec
import com.meldenor.stream.core.websource.WebSourceRecreatePolicy
import com.meldenor.stream.settings.AppSettingsStore
import com.meldenor.stream.ui.CompositorEngineHolder

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

import org.json.JSONObject

@Singleton
class VisualWebSourceHost @Inject constructor(
    @ApplicationContext private val context: Context,
    private val appSettingsStore: AppSettingsStore,
    private val compositorEngineHolder: CompositorEngineHolder,
) {
    private companion object {
        const val TAG = "MeldeNorStream"
    }

    /**
     * SupervisorJob keeps one failing retry job from cancelling the settings collector or other
     * retries. Main.immediate runs inline when the caller is already on the main thread.
     */
    private val mainScope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob())

    /**
     * Guards bind() so the settings collector is launched only once.
     */
    private var bound = false
    /**
     * Read by delayed retry jobs: a recreation that comes due while hidden is skipped, and
     * setAppVisible(true) makes up for it.
     */
    private var appVisible = false

    /**
     * Keyed by source id; each entry belongs to the engine stored in hostedEngine.
     */
    private val hosted = LinkedHashMap<String, Hosted>()
    private var lastSources: List<WebSource> = emptyList()
    /**
     * Engine that the hosted overlays were registered on. applySync compares it by identity with
     * currentEngine to detect an engine swap.
     */
    private var hostedEngine: CompositorEngine? = null
    private var currentEngine: CompositorEngine? = null
    /**
     * Shared across all sources and only ever incremented, so each new overlay or resize gets a
     * unique generation. Example: a source created with 3 and resized gets, say, 7; a late ready
     * callback still carrying 3 is dropped in onSurfaceReady.
     */
    private var surfaceGenCounter = 0

    /**
     * Uses elapsedRealtime so crash timing cannot be skewed by wall-clock changes.
     */
    private val recreatePolicy = WebSourceRecreatePolicy { SystemClock.elapsedRealtime() }
    /**
     * Ids whose renderer crashed too often. No WebView is built for them until resetRecreateState
     * clears the entry.
     */
    private val givenUp = HashSet<String>()
    /**
     * Holds at most one pending delayed recreation per id; a new one cancels the old.
     */
    private val retryJobs = HashMap<String, Job>()

    /**
     * When null, onSurfaceReady returns before building anything, so no source ever gets a
     * WebView.
     */
    private val displayManager: DisplayManager? =
        context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager

    /**
     * Per-source state. presentation, virtualDisplay and webView stay null until a surface is
     * ready. After a renderer crash, webView alone can be null while the presentation lives on.
     */
    private class Hosted(
        val id: String,
        val engine: CompositorEngine,
        var source: WebSource,
    ) {
        var presentation: Presentation? = null
        var virtualDisplay: VirtualDisplay? = null
        var webView: WebView? = null
        /**
         * Generation the next ready surface must carry to be accepted.
         */
        var generation: Int = 0
    }

    fun bind() {
        if (bound) return
        bound = true
        mainScope.launch {
            // Re-runs applySync whenever either the engine or the filtered source list changes.
            // distinctUntilChanged skips emissions whose visual list equals the previous one.
            combine(
                compositorEngineHolder.engine,
                appSettingsStore.webSources
                    .map { sources -> sources.filter { it.mode.isVisual } }
                    .distinctUntilChanged(),
            ) { engine, sources -> engine to sources }
                .collect { (engine, sources) ->
                    currentEngine = engine
                    lastSources = sources
                    applySync()
                }
        }
    }

    fun setAppVisible(visible: Boolean) {
        appVisible = visible
        if (visible) {
            // Syncing first means the recreation below sees the current sources and engine.
            applySync()
            // A page whose renderer died while hidden was not recreated then: recreate it now.
            hosted.values.filter { it.webView == null && it.presentation != null && it.id !in givenUp && retryJobs[it.id]?.isActive != true }
                .forEach { recreateWebViewInPlace(it) }
        }
    }

    /**
     * Reloads every live page so that pages can ask for geolocation again; the chrome client
     * checks the app's permission at the moment each prompt arrives.
     */
    fun onLocationPermissionGranted() {
        mainScope.launch {
            hosted.values.forEach { h ->
                h.webView?.let { loadInto(it, h.source) }
            }
        }
    }

    private fun applySync() {
        val engine = currentEngine
        // A new engine, or none, invalidates every overlay and surface of the old one, so all
        // hosted entries are torn down against the engine they were created on.
        if (engine !== hostedEngine) {
            hosted.values.forEach { teardown(it) }
            hosted.clear()
            hostedEngine = engine
        }
        if (engine == null) return

        // Sorting before take means that when more sources than the cap are enabled, the ones with
        // the highest zOrder are left out.
        val targetSources = lastSources
            .filter { it.enabled && it.mode.isVisual }
            .sortedBy { it.zOrder }
            .take(WebSourceCodec.MAX_VISUAL_WEB_SOURCES)

        val targetIds = targetSources.map { it.id }.toSet()
        // Copied to a list so that removing from hosted does not happen while iterating its live
        // key view.
        val removedIds = (hosted.keys - targetIds).toList()
        removedIds.forEach { id ->
            hosted.remove(id)?.let { teardown(it) }
        }

        // Registered again on each sync with this engine captured, which lets onSurfaceReady
        // reject callbacks from an engine that has since been replaced.
        engine.setOnWebOverlaySurfaceReady { surface -> onSurfaceReady(engine, surface) }

        targetSources.forEach { s ->
            val existing = hosted[s.id]
            if (existing == null) {
                val h = Hosted(s.id, engine, s)
                // The generation is assigned before the overlay is added, so the surface the
                // engine produces for it matches.
                h.generation = ++surfaceGenCounter
                hosted[s.id] = h
                engine.addOrUpdateWebOverlay(
                    s.id,
                    WebSourceCodec.resolvedXFrac(s),
                    WebSourceCodec.resolvedYFrac(s),
                    s.widthPx,
                    s.heightPx,
                    s.zOrder,
                    s.mode.drawsOnPreview,
                    s.mode.drawsOnEncoder,
                    h.generation,
                )
            } else {
                val prev = existing.source
                existing.source = s
                // Position, z-order and mode are applied in place. Reusing the existing generation
                // keeps the current surface and WebView valid.
                engine.addOrUpdateWebOverlay(
                    s.id,
                    WebSourceCodec.resolvedXFrac(s),
                    WebSourceCodec.resolvedYFrac(s),
                    s.widthPx,
                    s.heightPx,
                    s.zOrder,
                    s.mode.drawsOnPreview,
                    s.mode.drawsOnEncoder,
                    existing.generation,
                )
                // A size change wins over a URL or CSS change: the new surface builds its WebView
                // from the already updated source, so the new URL is loaded too.
                if (prev.widthPx != s.widthPx || prev.heightPx != s.heightPx) {
                    resetRecreateState(s.id)
                    resizeOverlay(existing, s)
                } else if (prev.url != s.url || prev.customCss != s.customCss) {
                    resetRecreateState(s.id)
                    val wv = existing.webView
                    // A live view just reloads. A crashed view with a surviving presentation is
                    // rebuilt. With no presentation (never ready, or given up), a same-size resize
                    // requests a fresh surface.
                    when {
                        wv != null -> loadInto(wv, s)
                        existing.presentation != null -> recreateWebViewInPlace(existing)
                        else -> resizeOverlay(existing, s)
                    }
                }
            }
        }
    }

    /**
     * The generation is bumped before resizing so that any callback for the old surface is
     * ignored.
     */
    private fun resizeOverlay(h: Hosted, s: WebSource) {
        h.generation = ++surfaceGenCounter
        disposeMainSide(h)
        h.engine.resizeWebOverlay(s.id, s.widthPx, s.heightPx, h.generation)
    }

    private fun onSurfaceReady(engine: CompositorEngine, surface: WebOverlaySurface) {
        val h = hosted[surface.id] ?: return
        if (h.engine !== engine) return
        if (surface.generation != h.generation) return
        // A given-up source still receives surfaces, but only its old stack is disposed; nothing
        // is built.
        if (h.id in givenUp) {
            disposeMainSide(h)
            return
        }
        // Drops any previous display stack before building a new one on this surface.
        disposeMainSide(h)

        val dm = displayManager ?: return
        // Clamped to 1 so the virtual display never receives a zero or negative size.
        val width = surface.width.coerceAtLeast(1)
        val height = surface.height.coerceAtLeast(1)
        // PRESENTATION lets a Presentation target the display; OWN_CONTENT_ONLY keeps it from
        // mirroring other displays' content.
        val flags = DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION or
            DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY

        // Each failing step below releases what earlier steps created and returns, leaving h's
        // fields null.
        val vd = try {
            dm.createVirtualDisplay(
                "websource-${h.id}",
                width,
                height,
                DisplayMetrics.DENSITY_DEFAULT,
                surface.surface,
                flags,
            )
        } catch (e: Exception) {
            Log.e(TAG, "createVirtualDisplay failed for source ${h.id}", e)
            return
        } ?: return

        val presentation = try {
            Presentation(context, vd.display)
        } catch (e: Exception) {
            Log.e(TAG, "Presentation create failed for source ${h.id}", e)
            vd.release()
            return
        }

        // A transparent background plus a translucent format let the areas the page leaves
        // uncovered blend over the video.
        presentation.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setFormat(PixelFormat.TRANSLUCENT)
        }

        val webView = try {
            // Uses the presentation's context so the WebView takes the virtual display's metrics.
            createWebView(h.source, presentation.context)
        } catch (e: Exception) {
            Log.e(TAG, "WebView setup failed for source ${h.id}", e)
            runCatching { presentation.dismiss() }
            vd.release()
            return
        }

        presentation.setContentView(webView, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        ))

        try {
            presentation.show()
        } catch (e: Exception) {
            Log.e(TAG, "Presentation show failed for source ${h.id}", e)
            webView.destroy()
            runCatching { presentation.dismiss() }
            vd.release()
            return
        }

        // The stack is stored only after show() succeeds, so a half-built stack is never recorded.
        h.virtualDisplay = vd
        h.presentation = presentation
        h.webView = webView
        loadInto(webView, h.source)
    }

    private fun createWebView(source: WebSource, ctx: Context): WebView {
        val wv = WebView(ctx)
        wv.webViewClient = VisualWebViewClient(source.id)
        // Geolocation is only handed to the page once the app itself holds the location permission.
        wv.webChromeClient = object : WebChromeClient() {
            override fun onGeolocationPermissionsShowPrompt(
                origin: String?,
                callback: GeolocationPermissions.Callback?,
            ) {
                // Either fine or coarse permission is enough. The false passed to invoke means the
                // answer is not retained, so each later prompt is checked again.
                val granted = wv.context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED ||
                    wv.context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED
                callback?.invoke(origin, granted, false)
            }
        }
        wv.setBackgroundColor(Color.TRANSPARENT)
        val s = wv.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        // Local file and content-provider URLs are closed to the page, while scripts and DOM
        // storage stay available.
        s.allowFileAccess = false
        s.allowContentAccess = false
        s.setGeolocationEnabled(true)
        s.mediaPlaybackRequiresUserGesture = true
        // No Activity lifecycle drives this view, so it is resumed here.
        wv.onResume()
        wv.resumeTimers()
        return wv
    }

    /**
     * Only the URL is loaded; custom CSS is injected later, in onPageFinished.
     */
    private fun loadInto(webView: WebView, source: WebSource) {
        webView.loadUrl(source.url)
    }

    /**
     * Removes the overlay from the engine the entry was created on, which may already differ from
     * currentEngine.
     */
    private fun teardown(h: Hosted) {
        resetRecreateState(h.id)
        disposeMainSide(h)
        h.engine.removeWebOverlay(h.id)
    }

    /**
     * The page is blanked first, then the window and display are released, and the view is
     * destroyed last. The nulled fields make repeated calls harmless.
     */
    private fun disposeMainSide(h: Hosted) {
        h.webView?.let { runCatching { it.loadUrl("about:blank") } }
        h.presentation?.let { runCatching { it.dismiss() } }
        h.virtualDisplay?.let { runCatching { it.release() } }
        h.webView?.let { runCatching { it.destroy() } }
        h.webView = null
        h.presentation = null
        h.virtualDisplay = null
    }

    /**
     * Clears the crash history for an id, so that editing or re-adding a source gets a fresh
     * start.
     */
    private fun resetRecreateState(id: String) {
        retryJobs.remove(id)?.cancel()
        givenUp.remove(id)
        recreatePolicy.forget(id)
    }

    /**
     * Keeps the presentation and virtual display and replaces only the WebView. If creating the
     * new view throws, the entry stays without a view.
     */
    private fun recreateWebViewInPlace(h: Hosted) {
        val pres = h.presentation ?: return
        val fresh = runCatching { createWebView(h.source, pres.context) }.getOrNull() ?: return
        pres.setContentView(fresh, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        ))
        h.webView = fresh
        loadInto(fresh, h.source)
    }

    private inner class VisualWebViewClient(
        private val id: String,
    ) : WebViewClient() {
        /**
         * Only https navigations load in the view; any other scheme, including http, is refused
         * because returning true cancels the load.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val scheme = request.url.scheme.orEmpty()
            return if (scheme.equals("https", ignoreCase = true)) false else true
        }

        /**
         * Reads the source at finish time, so the latest customCss applies even when it changed
         * during loading.
         */
        override fun onPageFinished(view: WebView, url: String?) {
            val src = hosted[id]?.source ?: return
            val js = buildInjectionJs(src.customCss)
            runCatching { view.evaluateJavascript(js, null) }
        }

        override fun onRenderProcessGone(
            view: WebView,
            detail: RenderProcessGoneDetail?,
        ): Boolean {
            Log.w(TAG, "Visual WebView renderer gone for source $id (crashed=${detail?.didCrash()})")
            // A crash from a view that is no longer current is cleaned up without touching state.
            // Returning true tells WebView the app handled the crash, so the app is not killed.
            val h = hosted[id]
            if (h == null || h.webView !== view) {
                view.destroy()
                return true
            }
            h.webView = null
            view.destroy()

            // With no presentation there is nothing to put a new view into.
            if (h.presentation == null) return true

            when (val decision = recreatePolicy.onRendererGone(id)) {
                is RecreateDecision.Retry -> {
                    Log.w(TAG, "source $id: visual renderer crashed (#${recreatePolicy.failureCount(id)}); recreating in ${decision.delayMs}ms")
                    retryJobs.remove(id)?.cancel()
                    // After the delay, the job checks again for visibility, membership and
                    // give-up, since any of them may have changed while it waited.
                    retryJobs[id] = mainScope.launch {
                        delay(decision.delayMs)
                        if (appVisible && id in hosted && id !in givenUp) {
                            val hh = hosted[id]
                            if (hh != null && hh.presentation != null) recreateWebViewInPlace(hh)
                        }
                    }
                }
                // The whole stack is disposed. With presentation now null, setAppVisible will not
                // try to recreate the view either.
                RecreateDecision.GiveUp -> {
                    givenUp.add(id)
                    retryJobs.remove(id)?.cancel()
                    disposeMainSide(h)
                    Log.e(TAG, "source $id kept crashing its visual renderer; disabling it (edit its URL/size or toggle it off/on to retry)")
                }
            }
            return true
        }
    }

    /**
     * JSONObject.quote turns the CSS into a quoted JavaScript string literal, so quotes or
     * newlines in it cannot break the script; empty CSS adds no style element. Audio contexts the
     * page creates afterwards start suspended, and their resume does nothing.
     */
    private fun buildInjectionJs(customCss: String): String {
        val css = JSONObject.quote(customCss)
        return """
            (function(){
              try {
                var css = $css;
                if (css && css.length) {
                  var s = document.createElement('style');
                  s.appendChild(document.createTextNode(css));
                  (document.head || document.documentElement).appendChild(s);
                }
              } catch (e) {}
              // A visual source gives pixels only: silence all audio.
              try {
                var mute = function(m){ try { m.muted = true; m.volume = 0; if (m.pause) m.pause(); } catch(e){} };
                var muteAll = function(root){
                  try {
                    var q = (root.querySelectorAll ? root.querySelectorAll('video,audio') : []);
                    for (var i = 0; i < q.length; i++) mute(q[i]);
                  } catch(e){}
                };
                muteAll(document);
                var mo = new MutationObserver(function(muts){
                  for (var i = 0; i < muts.length; i++) {
                    var added = muts[i].addedNodes;
                    for (var j = 0; added && j < added.length; j++) {
                      var n = added[j];
                      if (n && n.tagName) {
                        var t = n.tagName.toLowerCase();
                        if (t === 'video' || t === 'audio') mute(n);
                        muteAll(n);
                      }
                    }
                  }
                });
                mo.observe(document.documentElement, { childList: true, subtree: true });
                var AC = window.AudioContext || window.webkitAudioContext;
                if (AC) {
                  var Wrapped = function(){
                    var ac = new AC();
                    try { if (ac.suspend) ac.suspend(); ac.resume = function(){ return Promise.resolve(); }; } catch(e){}
                    return ac;
                  };
                  window.AudioContext = Wrapped;
                  if (window.webkitAudioContext) window.webkitAudioContext = Wrapped;
                }
              } catch (e) {}
            })();
        """.trimIndent()
    }

}
