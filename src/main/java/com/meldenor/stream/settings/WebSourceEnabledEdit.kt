/*
 * Parses the stored web-source list, falling back to "[]" when the key is missing, sets enabled on
 * each entry whose id matches, and writes the re-encoded list back with order and other entries
 * unchanged; an unknown id rewrites the list as it was.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.meldenor.stream.core.websource.WebSourceCodec

internal class WebSourceEnabledEdit(
    private val id: String,
    private val enabled: Boolean,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        val current = WebSourceCodec.parse(preferences[AppSettingsStore.KEY_WEB_SOURCES] ?: "[]")
        preferences[AppSettingsStore.KEY_WEB_SOURCES] = WebSourceCodec.encode(
            current.map { if (it.id == id) it.copy(enabled = enabled) else it },
        )
    }
}
