/*
 * Saves whether text-to-speech skips command messages, writing the flag to its key when applied.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class ChatTtsSkipCommandsEdit(private val skip: Boolean) :
    suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[AppSettingsStore.KEY_CHAT_TTS_SKIP_COMMANDS] = skip
    }
}
