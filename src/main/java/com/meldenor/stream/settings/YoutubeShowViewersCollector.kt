/*
 * Turns each Preferences snapshot into the YouTube viewer-display switch for the wrapped Boolean
 * collector.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class YoutubeShowViewersCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Unlike the chat switch, an unset key reads as true here.
        collector.emit(value[AppSettingsStore.KEY_YOUTUBE_SHOW_VIEWERS] ?: true)
    }
}
