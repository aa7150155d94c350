/*
 * A display listener that reacts only to change events, copying the context's display rotation
 * into shared state; additions and removals are ignored.
 */
package com.meldenor.stream.ui

import android.content.Context
import android.hardware.display.DisplayManager
import android.view.Surface
import androidx.compose.runtime.MutableState

/** Writes the current display rotation into [displayRotation] whenever a display changes. */
class DisplayRotationListener internal constructor(
    private val context: Context,
    private val displayRotation: MutableState<Int>,
) : DisplayManager.DisplayListener {

    override fun onDisplayChanged(displayId: Int) {
        @Suppress("DEPRECATION")
        val rotation = context.display?.rotation ?: Surface.ROTATION_0
        writeDisplayRotation(displayRotation, rotation)
    }

    override fun onDisplayAdded(displayId: Int) = Unit

    override fun onDisplayRemoved(displayId: Int) = Unit
}
