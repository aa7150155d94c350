package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Emits the Twitch show-viewers preference, or false when it is not set. */
public class TwitchShowViewersCollector(
    /** Downstream boolean flow of the show-viewers preference. */
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key emits false, and a change to any other preference re-emits the same value.
        collector.emit(value[AppSettingsStore.KEY_TWITCH_SHOW_VIEWERS] ?: false)
    }
}
