/*
 * Stores the privacy text with leading and trailing whitespace trimmed, so whitespace-only input
 * saves as empty.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class PrivacyTextEdit(private val text: String) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[AppSettingsStore.KEY_PRIVACY_TEXT] = text.trim()
    }
}
