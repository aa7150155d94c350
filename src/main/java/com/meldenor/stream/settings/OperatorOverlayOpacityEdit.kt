/*
 * Stores the opacity clamped between the store's minimum and 1, so any value below that minimum is
 * saved as the minimum itself.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class OperatorOverlayOpacityEdit(
    private val opacity: Float,
) : suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(prefs: MutablePreferences) {
        prefs[AppSettingsStore.KEY_OVERLAY_OPACITY] = opacity.coerceIn(AppSettingsStore.OVERLAY_OPACITY_MIN, 1.0f)
    }
}
