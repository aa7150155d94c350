/*
 * Stores the chosen theme mode by its enum constant's name, replacing the previous mode in one
 * edit.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class ThemeModeEdit(private val mode: ThemeMode) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[AppSettingsStore.KEY_THEME_MODE] = mode.name
    }
}
