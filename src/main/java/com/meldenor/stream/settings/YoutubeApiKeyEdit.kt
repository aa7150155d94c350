/*
 * Stores the given key, trimmed of surrounding whitespace, under the YouTube API key preference it
 * is invoked on.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class YoutubeApiKeyEdit(
    private val key: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[AppSettingsStore.KEY_YOUTUBE_API_KEY] = key.trim()
    }
}
