/*
 * Each collect call starts its own collection of the upstream Preferences flow and turns every
 * snapshot into a ChatTextSize through ChatTextSizeCollector.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

@Suppress("LocalVariableName")
class ChatTextSizeFlow(
    private val upstream: Flow<Preferences>,
    private val store: AppSettingsStore,
) : Flow<ChatTextSize> {
    override suspend fun collect(collector: FlowCollector<ChatTextSize>) =
        upstream.collect(ChatTextSizeCollector(collector, store))
}
