/*
 * Saves the chosen chat text size to its key when DataStore runs this edit, replacing the old
 * choice.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class ChatTextSizeEdit(private val size: ChatTextSize) :
    suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // Stored by enum constant name.
        preferences[AppSettingsStore.KEY_CHAT_TEXT_SIZE] = size.name
    }
}
