/*
 * Stores the main slot clamped to 0 or 1, so 2 is saved as 1 and -1 as 0.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class PipMainSlotEdit(private val slot: Int) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[AppSettingsStore.KEY_PIP_MAIN_SLOT] = slot.coerceIn(0, 1)
    }
}
