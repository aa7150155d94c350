package com.meldenor.stream.core.streaming

import android.view.Surface

/**
 * The [Surface] composed frames are rendered into, plus the dimensions it targets.
 */
data class EncoderSurface(
    val surface: Surface,
    val width: Int,
    val height: Int,
)
