/*
 * Parses stored LUT preset names, falling back to NONE on null or unknown input.
 */
package com.meldenor.stream.settings

import com.meldenor.stream.core.gl.LutPreset

const val LUT_INTENSITY_DEFAULT = 1f

fun parseLutPreset(raw: String?): LutPreset =
    raw.runCatching { LutPreset.valueOf(this!!) }.getOrNull() ?: LutPreset.NONE
