/*
 * Wraps the Preferences flow as a String flow of the YouTube API key, and each collect subscribes
 * to the source again.
 */
package com.meldenor.stream.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class YoutubeApiKeyFlow(
    private val source: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(YoutubeApiKeyCollector(collector))
    }
}
