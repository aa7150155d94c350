/*
 * Saves whether chat hides command messages, writing the flag to its key when DataStore applies
 * the edit.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class ChatHideCommandsEdit(private val hide: Boolean) :
    suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[AppSettingsStore.KEY_CHAT_HIDE_COMMANDS] = hide
    }
}
