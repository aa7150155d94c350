package com.meldenor.stream.settings

import com.meldenor.stream.core.gl.InsetCorner
import com.meldenor.stream.core.gl.InsetShape

/** Picture-in-picture frame geometry (corner, main slot, shape, margins). */
data class PipLayout(
    val corner: InsetCorner,
    val mainSlot: Int,
    val shape: InsetShape,
    val marginHpx: Int,
    val marginVpx: Int,
)
