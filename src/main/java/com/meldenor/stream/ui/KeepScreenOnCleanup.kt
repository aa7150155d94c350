/*
 * Dispose handler that clears the view's keep-screen-on flag, letting the display sleep again.
 */
package com.meldenor.stream.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnCleanup(
    private val view: View,
) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
