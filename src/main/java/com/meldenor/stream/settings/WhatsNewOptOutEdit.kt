/*
 * Stores the given opt-out flag under the What's new opt-out key of the preferences it is invoked
 * on.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class WhatsNewOptOutEdit(
    private val optOut: Boolean,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[AppSettingsStore.KEY_WHATS_NEW_OPT_OUT] = optOut
    }
}
