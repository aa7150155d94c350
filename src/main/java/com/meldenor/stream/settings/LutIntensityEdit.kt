/*
 * Stores the intensity clamped to 0..1, so 1.4 is saved as 1 and -0.2 as 0.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class LutIntensityEdit(private val intensity: Float) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[AppSettingsStore.KEY_LUT_INTENSITY] = intensity.coerceIn(0f, 1f)
    }
}
