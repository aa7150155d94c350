/*
 * Reads the YouTube API key from each Preferences snapshot and forwards it as a String.
 */
package com.meldenor.stream.settings

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class YoutubeApiKeyCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key never emits null.
        collector.emit(value[AppSettingsStore.KEY_YOUTUBE_API_KEY] ?: "")
    }
}
