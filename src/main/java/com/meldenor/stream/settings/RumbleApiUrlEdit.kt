/*
 * Stores the URL with surrounding whitespace trimmed; nothing else about its form is checked here.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class RumbleApiUrlEdit(private val url: String) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[AppSettingsStore.KEY_RUMBLE_API_URL] = url.trim()
    }
}
