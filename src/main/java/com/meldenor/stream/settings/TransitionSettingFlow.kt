/*
 * Presents a preferences flow as TransitionSetting values; each collect wraps the downstream
 * collector, together with the store, in a new TransitionSettingCollector.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TransitionSettingFlow(
    private val flow: Flow<Preferences>,
    private val store: AppSettingsStore,
) : Flow<TransitionSetting> {
    override suspend fun collect(collector: FlowCollector<TransitionSetting>) {
        flow.collect(TransitionSettingCollector(collector, store))
    }
}
