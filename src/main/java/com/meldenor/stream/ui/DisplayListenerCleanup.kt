/*
 * A Compose dispose result that unregisters the rotation listener from the display manager; with a
 * null manager, disposal does nothing.
 */
package com.meldenor.stream.ui

import android.hardware.display.DisplayManager
import androidx.compose.runtime.DisposableEffectResult

class DisplayListenerCleanup(
    private val displayManager: DisplayManager?,
    private val listener: DisplayRotationListener,
) : DisposableEffectResult {
    override fun dispose() {
        displayManager?.unregisterDisplayListener(listener)
    }
}
