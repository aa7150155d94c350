/*
 * Saves whether the viewer count is shown for this channel, overwriting the flag under its key.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class RumbleShowViewerCountEdit(private val enabled: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[AppSettingsStore.KEY_RUMBLE_SHOW_VIEWERS] = enabled
    }
}
