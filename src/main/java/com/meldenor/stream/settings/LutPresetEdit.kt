/*
 * Saves the chosen preset under its key by the enum constant's name, replacing the previous
 * preset.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.meldenor.stream.core.gl.LutPreset

internal class LutPresetEdit(private val preset: LutPreset) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[AppSettingsStore.KEY_LUT_PRESET] = preset.name
    }
}
