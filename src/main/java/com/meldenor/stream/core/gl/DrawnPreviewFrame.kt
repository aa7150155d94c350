package com.meldenor.stream.core.gl

/**
 * The last preview frame that reached the screen: the preview surface's size and, inside it,
 * the rectangle the composed output filled (the rest of the surface is bars).
 */
data class DrawnPreviewFrame(
    val surfaceWidth: Int,
    val surfaceHeight: Int,
    val left: Int,
    val top: Int,
    val width: Int,
    val height: Int,
)
