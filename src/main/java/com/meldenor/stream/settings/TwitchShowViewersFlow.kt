package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Reads [AppSettingsStore.KEY_TWITCH_SHOW_VIEWERS] from the preferences stream, defaulting to false. */
public class TwitchShowViewersFlow(
    /** Preferences stream to read viewer-count flag from. */
    private val source: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collector gets its own upstream collection, and repeated identical values are
        // passed downstream unfiltered.
        source.collect(TwitchShowViewersCollector(collector))
    }
}
