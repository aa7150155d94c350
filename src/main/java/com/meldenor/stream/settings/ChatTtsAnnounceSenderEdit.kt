/*
 * Saves whether text-to-speech announces each message's sender, overwriting the stored flag when
 * the edit is applied.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class ChatTtsAnnounceSenderEdit(private val announce: Boolean) :
    suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[AppSettingsStore.KEY_CHAT_TTS_ANNOUNCE_SENDER] = announce
    }
}
