/*
 * Bundles an Android Surface with a string id, width, height and integer generation.
 */
package com.meldenor.stream.core.gl

import android.view.Surface

data class WebOverlaySurface(
    val id: String,
    val surface: Surface,
    val width: Int,
    val height: Int,
    val generation: Int,
)
