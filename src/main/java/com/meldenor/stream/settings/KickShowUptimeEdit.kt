/*
 * Saves whether the uptime is shown for this channel, writing the flag when applied.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class KickShowUptimeEdit(private val enabled: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[AppSettingsStore.KEY_KICK_SHOW_UPTIME] = enabled
    }
}
