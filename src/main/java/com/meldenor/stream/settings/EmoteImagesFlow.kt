/*
 * Turns the settings DataStore stream into a Boolean flow by collecting it through
 * EmoteImagesCollector, which maps each Preferences snapshot.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class EmoteImagesFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(EmoteImagesCollector(collector))
    }
}
