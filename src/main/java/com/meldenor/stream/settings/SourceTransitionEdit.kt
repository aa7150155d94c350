/*
 * Saves the chosen transition between sources under its key by the enum constant's name.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class SourceTransitionEdit(
    private val setting: TransitionSetting
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[AppSettingsStore.KEY_SOURCE_TRANSITION] = setting.name
    }
}
