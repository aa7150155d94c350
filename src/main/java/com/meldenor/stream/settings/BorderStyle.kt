package com.meldenor.stream.settings

import com.meldenor.stream.core.gl.BorderMode

/**
 * User-chosen preset for the border ring.
 */
data class BorderStyle(
    val mode: BorderMode = BorderMode.SINGLE,
    val colorA: Int = WHITE_ARGB,
    val colorB: Int = CYAN_ARGB,
    val colorC: Int = MAGENTA_ARGB,
    val gradientThirdColor: Boolean = false,
    val gradientDouble: Boolean = false,
    val thicknessScale: Float = 1f,
    val opacity: Float = 1f,
    val animate: Boolean = false,
    val animateSpeed: Float = DEFAULT_BORDER_SPEED,
)
