package com.meldenor.stream.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

/**
 * The draft is read at dispose time, so the last typed value is saved.
 */
class PrivacyDraftCleanup(
    private val viewModel: DisplaySettingsViewModel,
    private val privacyDraftState: State<String>,
) : DisposableEffectResult {
    override fun dispose() {
        // Saves the latest privacy draft when the effect leaves composition.
        viewModel.setPrivacyText(privacyDraftState.value)
    }
}
