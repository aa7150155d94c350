/*
 * Exposes a Preferences flow as a String flow of the video URL; each collection wraps the caller's
 * collector in YoutubeVideoUrlCollector, so repeated snapshots repeat values.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class YoutubeVideoUrlFlow(
    private val flow: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(YoutubeVideoUrlCollector(collector))
    }
}
