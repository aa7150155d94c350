/*
 * Decodes the stored transition name in each preferences snapshot into a TransitionSetting.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class TransitionSettingCollector(
    private val collector: FlowCollector<TransitionSetting>,
    private val store: AppSettingsStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unknown name makes valueOf throw, which runCatching turns into null; unset and
        // unknown values both emit CROSSFADE.
        val setting = value[AppSettingsStore.KEY_SOURCE_TRANSITION]
            ?.let { raw ->
                runCatching { TransitionSetting.valueOf(raw) }.getOrNull()
            }
            ?: TransitionSetting.CROSSFADE
        collector.emit(setting)
    }
}
