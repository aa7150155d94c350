package com.meldenor.stream.core.websource

/**
 * One web-sourced input track. Canvas geometry is expressed in canvas pixels (integers) plus a
 * normalised top-left origin.
 */
data class WebSource(
    val id: String,
    val name: String,
    val url: String,
    val enabled: Boolean,
    val mode: WebSourceMode = WebSourceMode.AUDIO_ONLY,
    /** Top-left X position as a fraction of canvas width, in [0,1]. */
    val xFrac: Float = WebSourceCodec.DEFAULT_X,
    /** Top-left Y position as a fraction of canvas height, in [0,1]. */
    val yFrac: Float = WebSourceCodec.DEFAULT_Y,
    val widthPx: Int = WebSourceCodec.DEFAULT_W,
    val heightPx: Int = WebSourceCodec.DEFAULT_H,
    val zOrder: Int = 0,
    val customCss: String = "",
    /** Canvas corner this overlay is anchored to; null = place by [xFrac]/[yFrac]. */
    val corner: OverlayCorner? = null,
    /** Inset from the canvas left/right edge when [corner] is a left/right corner. */
    val marginHpx: Int = WebSourceCodec.DEFAULT_MARGIN,
    /** Inset from the canvas top/bottom edge when [corner] is a top/bottom corner. */
    val marginVpx: Int = WebSourceCodec.DEFAULT_MARGIN,
)
