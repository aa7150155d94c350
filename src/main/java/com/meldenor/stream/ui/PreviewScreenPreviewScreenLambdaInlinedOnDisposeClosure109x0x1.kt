package com.meldenor.stream.ui

import android.hardware.display.DisplayManager
import androidx.compose.runtime.DisposableEffectResult

class PreviewScreenPreviewScreenLambdaInlinedOnDisposeClosure109x0x1(
    private val displayManager: DisplayManager?,
    private val listener: PreviewScreenPreviewScreenListenerClosure7x1x1,
) : DisposableEffectResult {
    override fun dispose() {
        displayManager?.unregisterDisplayListener(listener)
    }
}
