/*
 * Stores the channel trimmed and lowercased, so "  MyChan " is saved as "mychan".
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class TwitchChannelEdit(private val channel: String) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[AppSettingsStore.KEY_TWITCH_CHANNEL] = channel.trim().lowercase()
    }
}
