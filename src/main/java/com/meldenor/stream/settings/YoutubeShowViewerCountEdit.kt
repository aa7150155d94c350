/*
 * Stores the given flag under the YouTube show-viewers key of the preferences it is invoked on,
 * replacing any earlier value.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class YoutubeShowViewerCountEdit(
    private val enabled: Boolean,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[AppSettingsStore.KEY_YOUTUBE_SHOW_VIEWERS] = enabled
    }
}
