package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class OperatorOverlayOpacityEdit(
    private val opacity: Float,
) : suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(prefs: MutablePreferences) {
        prefs[AppSettingsStore.KEY_OVERLAY_OPACITY] = opacity.coerceIn(0.3f, 1.0f)
    }
}
