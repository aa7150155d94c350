package com.meldenor.stream.core.gl

import android.opengl.EGL14
import android.opengl.EGLSurface
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.view.Surface
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Owns the GL thread and exposes [PreviewSurface]s but no visibility into
 * shaders or the program. State management for the underlying
 * [DualCameraGLRenderer] (dual mode, main-slot, feed transitions) lives
 * behind dedicated methods on this class so callers do not have to reach
 * into the renderer directly.
 */
class CompositorEngine {
    private var egl: EglCore? = null
    /**
     * The thread starts at construction so the Handler below can bind to its looper at once; every
     * GL call in this class runs on this one thread.
     */
    private val renderThread = HandlerThread("compositor-gl").apply { start() }
    private val handler = Handler(renderThread.looper)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The renderer asks for frames through requestRender, which posts to the GL thread, so those
     * requests may come from any thread.
     */
    private val renderer = DualCameraGLRenderer(::requestRender)
    // Once true no further GL work is posted and a queued frame callback
    // re-checks this before issuing GL calls — guards against the race
    // where release() quits the looper between scheduleFrame and the
    // delayed frame firing.
    @Volatile
    private var released = false
    // Set once start() has posted the GL initialisation.
    @Volatile
    private var started = false

    /** EGL surface backed by the live SurfaceView; EGL_NO_SURFACE while
     *  no preview is bound. */
    private var previewEgl: EGLSurface = EGL14.EGL_NO_SURFACE

    /** Encoder Surface last handed to the renderer, so rebinding the
     *  same Surface with the same size is skipped. */
    private var boundEncoderSurface: Surface? = null
    /** Surface backing [previewEgl], so a repeated setPreview with the
     *  same Surface doesn't go through createWindowSurface again. */
    private var boundPreviewSurface: Surface? = null

    /** Encoder size last handed to the renderer. */
    private var boundEncoderWidth = 0
    private var boundEncoderHeight = 0
    private var hasEncoderTarget = false

    fun setOnSurfacesReady(listener: (PreviewSurface, PreviewSurface) -> Unit) {
        // Renderer callbacks are re-posted to the main looper, so the listener never runs on the
        // GL thread.
        renderer.setOnSurfacesReady { a, ar, b, br ->
            mainHandler.post { listener(PreviewSurface(a, ar), PreviewSurface(b, br)) }
        }
    }

    /** Forwards the renderer's web-overlay surface events to [listener]
     *  on the main thread. */
    fun setOnWebOverlaySurfaceReady(listener: (WebOverlaySurface) -> Unit) {
        renderer.setOnWebOverlaySurfaceReady { id, st, w, h, version ->
            mainHandler.post { listener(WebOverlaySurface(id, st, w, h, version)) }
        }
    }

    fun addOrUpdateWebOverlay(
        id: String,
        xFrac: Float,
        yFrac: Float,
        wCanvasPx: Int,
        hCanvasPx: Int,
        zOrder: Int,
        drawsOnPreview: Boolean,
        drawsOnEncoder: Boolean,
        generation: Int,
    ) {
        postGl {
            if (released) return@postGl
            renderer.addOrUpdateWebOverlay(id, xFrac, yFrac, wCanvasPx, hCanvasPx, zOrder, drawsOnPreview, drawsOnEncoder, generation)
            scheduleFrame(0)
        }
    }

    fun resizeWebOverlay(id: String, wCanvasPx: Int, hCanvasPx: Int, generation: Int) {
        postGl {
            if (released) return@postGl
            renderer.resizeWebOverlay(id, wCanvasPx, hCanvasPx, generation)
            scheduleFrame(0)
        }
    }

    fun removeWebOverlay(id: String) {
        postGl {
            renderer.removeWebOverlay(id)
            scheduleFrame(0)
        }
    }

    fun clearWebOverlays() {
        postGl {
            renderer.clearWebOverlays()
            scheduleFrame(0)
        }
    }

    fun setLut(packed: PackedLut?) {
        postGl {
            if (released) return@postGl
            renderer.setLut(packed)
            scheduleFrame(0)
        }
    }

    fun setLutIntensity(intensity: Float) {
        postGl {
            if (released) return@postGl
            renderer.setLutIntensity(intensity)
            scheduleFrame(0)
        }
    }

    fun start() {
        if (started || released) return
        // Set before posting so a second call returns at once. It is never reset, so a failed init
        // is not retried and egl stays null.
        started = true
        postGl {
            if (released) return@postGl
            try {
                egl = EglCore()
                // A pbuffer is made current first so the renderer's GL setup has a context even
                // when no preview is bound.
                egl!!.makeCurrentPbuffer()
                renderer.onSurfaceCreated(null, null)
                scheduleFrame(0)
            } catch (e: Exception) {
                Log.e(TAG, "GL init failed", e)
            }
        }
    }

    /**
     * Bind a fresh preview EGLSurface. We skip the rebind if we already
     * hold an EGLSurface backed by the exact same Surface object.
     */
    fun setPreview(surface: Surface, width: Int, height: Int) {
        postGl {
            // Null before start()'s init block has run, after init failed, or after release; the
            // request is then dropped.
            val e = egl ?: return@postGl
            if (released) return@postGl
            // If the requested surface is already bound and we still
            // hold a valid EGLSurface, just refresh geometry — saves an
            // eglCreateWindowSurface round-trip per surfaceChanged.
            if (surface === boundPreviewSurface && previewEgl != EGL14.EGL_NO_SURFACE) {
                renderer.onSurfaceChanged(null, width, height)
                scheduleFrame(0)
                return@postGl
            }
            // The old EGLSurface is released before one is made for a different Surface.
            releasePreviewEgl(e)
            val newEgl = e.createWindowSurface(surface)
            // The old surface is already gone here, so on failure the preview stays unbound and
            // frames go to the pbuffer.
            if (newEgl == EGL14.EGL_NO_SURFACE) return@postGl
            previewEgl = newEgl
            boundPreviewSurface = surface
            renderer.onSurfaceChanged(null, width, height)
            scheduleFrame(0)
        }
    }

    fun clearPreview() {
        postGl {
            val e = egl
            // Without an EGL core no EGLSurface can exist, but the renderer's preview frame is
            // still cleared.
            if (e != null) releasePreviewEgl(e) else renderer.clearPreviewFrame()
            boundPreviewSurface = null
        }
    }

    private fun releasePreviewEgl(e: EglCore) {
        if (previewEgl != EGL14.EGL_NO_SURFACE) {
            // The pbuffer is made current first so the window surface is not current while it is
            // destroyed.
            e.makeCurrentPbuffer()
            e.releaseSurface(previewEgl)
            previewEgl = EGL14.EGL_NO_SURFACE
        }
        boundPreviewSurface = null
        renderer.clearPreviewFrame()
    }

    private fun requestRender() {
        postGl { scheduleFrame(0) }
    }

    private fun postGl(block: () -> Unit) {
        // After release the looper may already have quit, so new work is dropped here.
        if (released) return
        handler.post(block)
    }

    /**
     * Coalesce a render request so we never queue more than one
     * pending GL frame on the handler.
     */
    private fun scheduleFrame(delayMs: Long) {
        if (released) return
        // Remove-then-post keeps at most one frame pending. A delay-0 request replaces a pending
        // 16 ms tick and draws at once.
        handler.removeCallbacks(frameRunnable)
        handler.postDelayed(frameRunnable, delayMs)
    }

    private val frameRunnable = Runnable {
        if (released) return@Runnable
        drawFrame()
        // Read after drawFrame because a failed swap may have just detached the preview.
        val activePreview = previewEgl != EGL14.EGL_NO_SURFACE
        val encoderActive = hasEncoderTarget
        // Keep ticking while a preview or encoder needs frames or a feed
        // transition is still animating; otherwise idle until the next request.
        if (activePreview || encoderActive || renderer.isTransitioning()) {
            scheduleFrame(FRAME_INTERVAL_MS)
        }
    }

    private fun drawFrame() {
        val e = egl ?: return
        try {
            when {
                previewEgl != EGL14.EGL_NO_SURFACE -> {
                    // Preview bound: render into it and swap.
                    e.makeCurrent(previewEgl)
                    renderer.renderFrame(drawPreview = true)
                    // A failed swap detaches the preview, so the next frame renders into the
                    // pbuffer.
                    if (e.swapBuffers(previewEgl)) {
                        renderer.latchPreviewFrame()
                    } else {
                        Log.w(TAG, "preview swap failed; detaching preview surface")
                        releasePreviewEgl(e)
                    }
                }
                else -> {
                    // No preview: render offscreen into the pbuffer.
                    e.makeCurrentPbuffer()
                    renderer.renderFrame(drawPreview = false)
                }
            }
        } catch (ex: Exception) {
            // Errors are only logged, so frameRunnable still decides whether to reschedule.
            Log.w(TAG, "drawFrame error", ex)
        }
    }

    /**
     * Forward dual-mode changes to the underlying renderer. Must run on
     * the GL thread; all callers in this class post via [postGl].
     */
    fun setDualMode(dual: Boolean) {
        postGl {
            renderer.setDualMode(dual)
            scheduleFrame(0)
        }
    }

    /** See [setDualMode]. Posted to the GL thread. */
    fun setMainFeed(slot: Int) {
        postGl {
            renderer.setMainFeed(slot)
            scheduleFrame(0)
        }
    }

    fun beginTransition(spec: TransitionSpec) {
        postGl {
            renderer.beginTransition(spec)
            scheduleFrame(0)
        }
    }

    /** Sets the inset corner on the renderer and requests a repaint. */
    fun setInsetCorner(corner: InsetCorner) {
        // Unlike the postGl methods, this renderer setter runs on the calling thread; only the
        // repaint is posted.
        renderer.setInsetCorner(corner)
        requestRender()
    }

    /** Sets the inset shape on the renderer and requests a repaint. */
    fun setInsetShape(shape: InsetShape) {
        renderer.setInsetShape(shape)
        requestRender()
    }

    fun setInsetMargins(horizontalPx: Int, verticalPx: Int) {
        renderer.setInsetMargins(horizontalPx, verticalPx)
        requestRender()
    }

    fun setBorderStyle(style: BorderRenderStyle) {
        renderer.setBorderStyle(style)
        requestRender()
    }

    fun setConfiguredOutputSize(width: Int, height: Int) {
        renderer.setConfiguredOutputSize(width, height)
        requestRender()
    }

    /** See [DualCameraGLRenderer.drawnPreviewFrame]. */
    fun drawnPreviewFrame(): DrawnPreviewFrame? = renderer.drawnPreviewFrame()

    /** See [DualCameraGLRenderer.setFillLight]. */
    fun setFillLight(on: Boolean) {
        renderer.setFillLight(on)
        requestRender()
    }

    fun setPrivacyActive(active: Boolean) {
        renderer.setPrivacyActive(active)
        requestRender()
    }

    fun setPrivacyText(text: String) {
        renderer.setPrivacyText(text)
        requestRender()
    }

    fun setOrientation(slot: Int, rotationDegrees: Int, mirror: Boolean) {
        renderer.setOrientation(slot, rotationDegrees, mirror)
        requestRender()
    }

    fun setWatchdogEnabled(enabled: Boolean) {
        renderer.setWatchdogEnabled(enabled)
    }

    /**
     * Bind [surface] as the renderer's encoder target. Redundant calls
     * with the same Surface and dims are dropped.
     */
    fun setEncoderTarget(surface: Surface, width: Int, height: Int) {
        postGl {
            if (released) return@postGl
            // Compared by identity and size, so the same Surface with new dimensions is rebound.
            if (surface === boundEncoderSurface &&
                hasEncoderTarget &&
                width == boundEncoderWidth &&
                height == boundEncoderHeight
            ) {
                return@postGl
            }
            renderer.setEncoderTarget(surface, width, height)
            boundEncoderSurface = surface
            boundEncoderWidth = width
            boundEncoderHeight = height
            hasEncoderTarget = true
            scheduleFrame(0)
        }
    }

    fun clearEncoderTarget() {
        postGl {
            // No frame is scheduled here. The loop stops on its next tick unless a preview or
            // transition keeps it running.
            renderer.clearEncoderTarget()
            hasEncoderTarget = false
            boundEncoderSurface = null
            boundEncoderWidth = 0
            boundEncoderHeight = 0
        }
    }

    /**
     * Clear the encoder target on the GL thread and block until that has
     * run. Capped at 250 ms; returns false on timeout or interrupt.
     */
    fun clearEncoderTargetAndWait(): Boolean {
        // This runs on the calling thread, before the barrier is posted.
        renderer.requestStopTee()
        val latch = CountDownLatch(1)
        // post returns false once the looper has quit.
        val posted = handler.post {
            renderer.clearEncoderTarget()
            hasEncoderTarget = false
            boundEncoderSurface = null
            boundEncoderWidth = 0
            boundEncoderHeight = 0
            latch.countDown()
        }
        if (!posted) {
            // Looper already quit (release() ran first). Treat as
            // released — the EGLSurface is gone with renderer.release().
            return true
        }
        return try {
            // False if the block has not run within 250 ms; the block may still run later.
            latch.await(QUIESCE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            false
        }
    }

    fun release() {
        if (released) return
        // Set before posting, so postGl and scheduleFrame refuse new work. Blocks already queued
        // still run, which is why they re-check this flag.
        released = true
        // This posts directly because postGl would now drop the block.
        handler.post {
            handler.removeCallbacks(frameRunnable)
            egl?.let {
                // The preview surface goes first, then the renderer's GL objects, then the context
                // itself.
                releasePreviewEgl(it)
                renderer.release()
                it.release()
            }
            egl = null
            // quitSafely still runs messages that are already due but drops delayed ones, such as
            // a pending frame tick.
            renderThread.quitSafely()
        }
    }

    private companion object {
        const val TAG = "MeldeNorStream"
        /** Frame interval while a preview, encoder or transition keeps the loop running. */
        const val FRAME_INTERVAL_MS = 16L  // ~60 Hz
        /** Timeout for [clearEncoderTargetAndWait] / quiesce barriers. */
        const val QUIESCE_TIMEOUT_MS = 250L
    }
}
