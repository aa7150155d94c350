package com.meldenor.stream.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

class LeavePreviewCleanup(
    private val context: Context,
    private val viewModel: PreviewViewModel,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition. An activity that cannot be found counts as leaving
     * the preview.
     */
    override fun dispose() {
        // A configuration change recreates the screen; the preview is not left then.
        if (findActivity(context)?.isChangingConfigurations == true) return
        viewModel.onLeavePreview()
    }
}
