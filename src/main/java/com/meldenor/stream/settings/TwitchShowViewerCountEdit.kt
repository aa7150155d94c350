/*
 * Writes the given flag under the Twitch show-viewers key of the preferences it is invoked with.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class TwitchShowViewerCountEdit(private val enabled: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[AppSettingsStore.KEY_TWITCH_SHOW_VIEWERS] = enabled
    }
}
