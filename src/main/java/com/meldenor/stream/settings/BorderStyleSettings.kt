/*
 * Converts a stored BorderStyle into the renderer's BorderRenderStyle. Packed ARGB colours are
 * split into 0..1 channel floats, and scalar fields are clamped to the ranges declared below, so
 * any saved value outside those ranges still reaches rendering in bounds.
 */
package com.meldenor.stream.settings

import com.meldenor.stream.core.gl.BorderMode
import com.meldenor.stream.core.gl.BorderRenderStyle

const val BORDER_THICKNESS_MIN = 0.25f
const val BORDER_THICKNESS_MAX = 4f
const val DEFAULT_BORDER_SPEED = 0.25f
const val BORDER_SPEED_MIN = 0.02f
const val BORDER_SPEED_MAX = 2f

const val WHITE_ARGB = 0xFFFFFFFF.toInt()
const val CYAN_ARGB = 0xFF00E5FF.toInt()
const val MAGENTA_ARGB = 0xFFFF00FF.toInt()

/**
 * Boolean flags become counts: a third colour gives 3 gradient stops, and double gives repeat 2.
 * Each colour's alpha byte is dropped, so only opacity sets transparency.
 */
fun BorderStyle.toRenderStyle(): BorderRenderStyle = BorderRenderStyle(
    mode = mode,
    aR = redOf(colorA), aG = greenOf(colorA), aB = blueOf(colorA),
    bR = redOf(colorB), bG = greenOf(colorB), bB = blueOf(colorB),
    cR = redOf(colorC), cG = greenOf(colorC), cB = blueOf(colorC),
    gradientStops = if (gradientThirdColor) 3 else 2,
    gradientRepeat = if (gradientDouble) 2 else 1,
    opacity = opacity.coerceIn(0f, 1f),
    thicknessScale = thicknessScale.coerceIn(BORDER_THICKNESS_MIN, BORDER_THICKNESS_MAX),
    animate = animate,
    animateSpeed = animateSpeed.coerceIn(BORDER_SPEED_MIN, BORDER_SPEED_MAX),
)

/**
 * A null, unknown or differently cased name falls back to SINGLE, because the thrown exception
 * becomes null through runCatching.
 */
fun parseBorderMode(raw: String?): BorderMode =
    raw.runCatching { BorderMode.valueOf(this!!) }.getOrNull() ?: BorderMode.SINGLE

/**
 * Example: CYAN_ARGB 0xFF00E5FF gives red 0, green 229/255 ≈ 0.898 and blue 1.
 */
fun redOf(argb: Int): Float = (argb shr 16 and 0xFF) / 255f
fun greenOf(argb: Int): Float = (argb shr 8 and 0xFF) / 255f
fun blueOf(argb: Int): Float = (argb and 0xFF) / 255f
