package com.meldenor.stream.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

class PreviewScreenPreviewScreenLambdaInlinedOnDisposeClosure90x0x1(
    private val view: View,
) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
