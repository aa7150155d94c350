package com.meldenor.stream.core.gl

import android.content.Context
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView

/**
 * Thin wrapper around [CompositorEngine]. The engine owns the GL thread
 * and the renderer; this class is just an Android `View` that gives the
 * engine a [Surface] to bind.
 */
class CompositorPreviewView(
    context: Context,
    private val engine: CompositorEngine,
) : SurfaceView(context), SurfaceHolder.Callback {

    init {
        holder.addCallback(this)
    }

    /**
     * Binding waits for surfaceChanged, which always follows creation and supplies the size.
     */
    override fun surfaceCreated(holder: SurfaceHolder) = Unit

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // This fires on every size change; the engine only refreshes geometry when the Surface is
        // unchanged.
        engine.setPreview(holder.surface, width, height)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Only the preview detaches. The engine keeps rendering offscreen while an encoder or
        // transition needs frames.
        engine.clearPreview()
    }

    fun setOnSurfacesReady(listener: (PreviewSurface, PreviewSurface) -> Unit) {
        // The listener is registered before start() so it is in place when GL init runs. start()
        // ignores repeat calls, so later calls only replace the listener.
        engine.setOnSurfacesReady(listener)
        engine.start()
    }

    fun setDualMode(dual: Boolean) {
        engine.setDualMode(dual)
    }

    fun setMainFeed(slot: Int) {
        engine.setMainFeed(slot)
    }

    /** See [CompositorEngine.drawnPreviewFrame]. */
    fun drawnPreviewFrame(): DrawnPreviewFrame? = engine.drawnPreviewFrame()

    fun beginTransition(spec: TransitionSpec) {
        engine.beginTransition(spec)
    }

    /** Sets which corner the inset sits in. */
    fun setInsetCorner(corner: InsetCorner) {
        engine.setInsetCorner(corner)
    }

    /** Sets the inset shape. */
    fun setInsetShape(shape: InsetShape) {
        engine.setInsetShape(shape)
    }

    fun setLut(packed: PackedLut?) {
        engine.setLut(packed)
    }

    fun setLutIntensity(intensity: Float) {
        engine.setLutIntensity(intensity)
    }

    fun setInsetMargins(horizontalPx: Int, verticalPx: Int) {
        engine.setInsetMargins(horizontalPx, verticalPx)
    }

    /** Sets the inset border style. */
    fun setBorderStyle(style: BorderRenderStyle) {
        engine.setBorderStyle(style)
    }

    /** See [CompositorEngine.setFillLight]. */
    fun setFillLight(on: Boolean) {
        engine.setFillLight(on)
    }

    fun setOrientation(slot: Int, rotationDegrees: Int, mirror: Boolean) {
        engine.setOrientation(slot, rotationDegrees, mirror)
    }

    fun setWatchdogEnabled(enabled: Boolean) {
        engine.setWatchdogEnabled(enabled)
    }

    fun setEncoderTarget(surface: Surface, width: Int, height: Int) {
        engine.setEncoderTarget(surface, width, height)
    }

    fun clearEncoderTarget() {
        engine.clearEncoderTarget()
    }

    override fun onDetachedFromWindow() {
        // Don't free GL — the engine outlives this view.
        super.onDetachedFromWindow()
    }
}
