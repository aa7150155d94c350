/*
 * Parses stored picture-in-picture corner and shape names, using defaults for bad input, and
 * clamps margins to 0..320 pixels.
 */
@file:JvmName("PipLayoutKt")

package com.meldenor.stream.settings

import com.meldenor.stream.core.gl.InsetCorner
import com.meldenor.stream.core.gl.InsetShape

const val PIP_MARGIN_MIN_PX = 0
const val PIP_MARGIN_MAX_PX = 320
const val DEFAULT_PIP_MARGIN_PX = 24

/**
 * A null or unrecognised name gives BOTTOM_RIGHT.
 */
fun parseInsetCorner(raw: String?): InsetCorner =
    raw.runCatching { InsetCorner.valueOf(this!!) }.getOrNull() ?: InsetCorner.BOTTOM_RIGHT

/**
 * Falls back to FILL in the same way.
 */
fun parseInsetShape(raw: String?): InsetShape =
    raw.runCatching { InsetShape.valueOf(this!!) }.getOrNull() ?: InsetShape.FILL

/**
 * Example: 400 becomes 320, and -5 becomes 0.
 */
fun clampPipMargin(px: Int): Int = px.coerceIn(PIP_MARGIN_MIN_PX, PIP_MARGIN_MAX_PX)
