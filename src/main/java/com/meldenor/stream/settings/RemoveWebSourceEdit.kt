package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.meldenor.stream.core.websource.WebSourceCodec

/**
 * Removes the source with the given id; when none matches, the list is
 * rewritten unchanged.
 */
internal class RemoveWebSourceEdit(
    private val id: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // A missing key is read as an empty list, so this edit creates the key if needed.
        val current = WebSourceCodec.parse(preferences[AppSettingsStore.KEY_WEB_SOURCES] ?: "[]")
        // Every entry with a matching id is removed, not only the first one.
        preferences[AppSettingsStore.KEY_WEB_SOURCES] = WebSourceCodec.encode(current.filterNot { it.id == id })
    }
}
