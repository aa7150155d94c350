/*
 * Stores whether emote images are shown, writing the flag to its key when DataStore runs the edit.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class EmoteImagesEnabledEdit(private val enabled: Boolean) :
    suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[AppSettingsStore.KEY_EMOTE_IMAGES] = enabled
    }
}
