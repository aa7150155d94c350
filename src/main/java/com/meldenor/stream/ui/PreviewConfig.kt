package com.meldenor.stream.ui

/**
 * Camera preview parameters: frame [width]/[height], the [sensorOrientation]
 * and whether the preview is mirrored.
 */
data class PreviewConfig(
    val width: Int,
    val height: Int,
    val sensorOrientation: Int,
    val mirror: Boolean,
)
