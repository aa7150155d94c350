package com.meldenor.stream.settings

import com.meldenor.stream.core.gl.LutPreset

/** Active LUT preset and its intensity. */
data class LutSelection(
    val preset: LutPreset = LutPreset.NONE,
    val intensity: Float = 1f,
)
