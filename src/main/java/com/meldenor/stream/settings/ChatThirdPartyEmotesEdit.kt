/*
 * Stores whether third-party emotes are enabled in chat, writing the flag to its key in one edit.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class ChatThirdPartyEmotesEdit(private val enabled: Boolean) :
    suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[AppSettingsStore.KEY_CHAT_THIRD_PARTY_EMOTES] = enabled
    }
}
