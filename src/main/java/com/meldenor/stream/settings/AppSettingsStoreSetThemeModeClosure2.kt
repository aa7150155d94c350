package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class AppSettingsStoreSetThemeModeClosure2(private val mode: ThemeMode) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[AppSettingsStore.KEY_THEME_MODE] = mode.name
    }
}
