/*
 * Stores the given URL, trimmed of surrounding whitespace, under the YouTube video URL key of the
 * preferences.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class YoutubeVideoUrlEdit(
    private val url: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[AppSettingsStore.KEY_YOUTUBE_VIDEO_URL] = url.trim()
    }
}
