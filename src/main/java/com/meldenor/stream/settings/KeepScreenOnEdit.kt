/*
 * Stores whether the screen stays on, overwriting the flag under its key in one edit.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class KeepScreenOnEdit(private val enabled: Boolean) :
    suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[AppSettingsStore.KEY_KEEP_SCREEN_ON] = enabled
    }
}
