// Stand-in for the GPU renderer (DualCameraGLRenderer): there is no GL under Robolectric, and a
// renderer is not rebuilt here. It keeps what CompositorEngine tells it, so that state can be
// read back, hands out real Surfaces from SurfaceTextures, and draws nothing.
package com.meldenor.stream.core.gl

import android.graphics.SurfaceTexture
import android.view.Surface
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class DualCameraGLRenderer(@Suppress("UNUSED_PARAMETER") requestRender: () -> Unit) {
    init {
        // Made before CompositorEngine reads EGL_NO_SURFACE.
        EglCore.fillNoSurface()
    }

    /** One web overlay as placed; [surface] is handed out anew on each resize. */
    class WebOverlay(
        var xFrac: Float,
        var yFrac: Float,
        var zOrder: Int,
        var drawsOnPreview: Boolean,
        var drawsOnEncoder: Boolean,
    ) {
        var texture: SurfaceTexture? = null
        var surface: Surface? = null
        var width = 0
        var height = 0
        var generation = 0

        fun release() {
            surface?.release()
            texture?.release()
        }
    }

    private var onSurfacesReady: ((Int, SurfaceTexture, Int, SurfaceTexture) -> Unit)? = null
    private var onWebOverlaySurfaceReady: ((String, Surface, Int, Int, Int) -> Unit)? = null
    val webOverlays = LinkedHashMap<String, WebOverlay>()
    var lut: PackedLut? = null
        private set
    var lutIntensity = 1f
        private set
    private var feedTextures: List<SurfaceTexture> = emptyList()
    var surfaceWidth = 0
        private set
    var surfaceHeight = 0
        private set
    var dualMode = false
        private set
    var mainFeed = 0
        private set
    var transition: TransitionSpec? = null
        private set
    var insetCorner = InsetCorner.BOTTOM_RIGHT
        private set
    var insetShape = InsetShape.FILL
        private set
    var insetMargins = 0 to 0
        private set
    var borderStyle = BorderRenderStyle()
        private set
    var outputWidth = 0
        private set
    var outputHeight = 0
        private set
    var fillLight = false
        private set
    var privacyActive = false
        private set
    var privacyText = ""
        private set
    val orientations = HashMap<Int, Pair<Int, Boolean>>()
    var watchdogEnabled = false
        private set
    var encoderTarget: Triple<Surface, Int, Int>? = null
        private set
    var stopTeeRequested = false
        private set
    private var pendingFrame: DrawnPreviewFrame? = null
    @Volatile
    private var drawnFrame: DrawnPreviewFrame? = null

    fun setOnSurfacesReady(listener: (Int, SurfaceTexture, Int, SurfaceTexture) -> Unit) {
        onSurfacesReady = listener
    }

    fun setOnWebOverlaySurfaceReady(listener: (String, Surface, Int, Int, Int) -> Unit) {
        onWebOverlaySurfaceReady = listener
    }

    fun addOrUpdateWebOverlay(
        id: String, xFrac: Float, yFrac: Float, wCanvasPx: Int, hCanvasPx: Int, zOrder: Int,
        drawsOnPreview: Boolean, drawsOnEncoder: Boolean, generation: Int,
    ) {
        val o = webOverlays.getOrPut(id) { WebOverlay(xFrac, yFrac, zOrder, drawsOnPreview, drawsOnEncoder) }
        o.xFrac = xFrac; o.yFrac = yFrac; o.zOrder = zOrder
        o.drawsOnPreview = drawsOnPreview; o.drawsOnEncoder = drawsOnEncoder
        if (o.surface == null) resizeWebOverlay(id, wCanvasPx, hCanvasPx, generation)
    }

    /** Hands out a fresh Surface of the new size, announced with [generation]. */
    fun resizeWebOverlay(id: String, wCanvasPx: Int, hCanvasPx: Int, generation: Int) {
        val o = webOverlays[id] ?: return
        o.release()
        val texture = SurfaceTexture(false).apply { setDefaultBufferSize(wCanvasPx, hCanvasPx) }
        val surface = Surface(texture)
        o.texture = texture; o.surface = surface
        o.width = wCanvasPx; o.height = hCanvasPx; o.generation = generation
        onWebOverlaySurfaceReady?.invoke(id, surface, wCanvasPx, hCanvasPx, generation)
    }

    fun removeWebOverlay(id: String) {
        webOverlays.remove(id)?.release()
    }

    fun clearWebOverlays() = webOverlays.keys.toList().forEach(::removeWebOverlay)

    fun setLut(packed: PackedLut?) { lut = packed }

    fun setLutIntensity(intensity: Float) { lutIntensity = intensity }

    /** Makes the two camera feeds' SurfaceTextures (no GL textures, so id 0) and announces them. */
    fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        feedTextures = List(2) { SurfaceTexture(false) }
        onSurfacesReady?.invoke(0, feedTextures[0], 0, feedTextures[1])
    }

    fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        surfaceWidth = width
        surfaceHeight = height
    }

    fun clearPreviewFrame() {
        pendingFrame = null
        drawnFrame = null
    }

    /** Draws nothing; with [drawPreview] it notes where the output would sit in the surface. */
    fun renderFrame(drawPreview: Boolean) {
        if (!drawPreview) return
        val ow = if (outputWidth > 0) outputWidth else surfaceWidth
        val oh = if (outputHeight > 0) outputHeight else surfaceHeight
        val scale = minOf(surfaceWidth.toFloat() / ow, surfaceHeight.toFloat() / oh)
        val w = (ow * scale).toInt()
        val h = (oh * scale).toInt()
        pendingFrame = DrawnPreviewFrame(surfaceWidth, surfaceHeight, (surfaceWidth - w) / 2, (surfaceHeight - h) / 2, w, h)
    }

    fun latchPreviewFrame() { drawnFrame = pendingFrame }

    /** Nothing animates here, so no transition is ever running. */
    fun isTransitioning(): Boolean = false

    fun setDualMode(dual: Boolean) { dualMode = dual }

    fun setMainFeed(slot: Int) { mainFeed = slot }

    fun beginTransition(spec: TransitionSpec) { transition = spec }

    fun setInsetCorner(corner: InsetCorner) { insetCorner = corner }

    fun setInsetShape(shape: InsetShape) { insetShape = shape }

    fun setInsetMargins(horizontalPx: Int, verticalPx: Int) { insetMargins = horizontalPx to verticalPx }

    fun setBorderStyle(style: BorderRenderStyle) { borderStyle = style }

    fun setConfiguredOutputSize(width: Int, height: Int) {
        outputWidth = width
        outputHeight = height
    }

    fun drawnPreviewFrame(): DrawnPreviewFrame? = drawnFrame

    fun setFillLight(on: Boolean) { fillLight = on }

    fun setPrivacyActive(active: Boolean) { privacyActive = active }

    fun setPrivacyText(text: String) { privacyText = text }

    fun setOrientation(slot: Int, rotationDegrees: Int, mirror: Boolean) {
        orientations[slot] = rotationDegrees to mirror
    }

    fun setWatchdogEnabled(enabled: Boolean) { watchdogEnabled = enabled }

    fun setEncoderTarget(surface: Surface, width: Int, height: Int) {
        encoderTarget = Triple(surface, width, height)
        stopTeeRequested = false
    }

    fun clearEncoderTarget() { encoderTarget = null }

    fun requestStopTee() { stopTeeRequested = true }

    fun release() {
        clearWebOverlays()
        feedTextures.forEach { it.release() }
        feedTextures = emptyList()
    }
}
