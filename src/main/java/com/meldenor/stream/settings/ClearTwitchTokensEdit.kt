/*
 * Removes the access token, refresh token and expiry in one edit, so none is left behind without
 * the others; removing a key that is absent does nothing.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

/** Wipe all three Twitch auth fields. */
internal class ClearTwitchTokensEdit : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences.remove(AppSettingsStore.KEY_TWITCH_ACCESS_TOKEN)
        preferences.remove(AppSettingsStore.KEY_TWITCH_REFRESH_TOKEN)
        preferences.remove(AppSettingsStore.KEY_TWITCH_TOKEN_EXPIRY)
    }
}
