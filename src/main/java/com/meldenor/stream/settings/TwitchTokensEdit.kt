/*
 * Writes the access token, refresh token and expiry milliseconds of one TwitchTokens value into
 * the preferences it is given; run inside one DataStore edit, the three keys change together.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.meldenor.stream.core.platform.TwitchTokens

internal class TwitchTokensEdit(
    private val tokens: TwitchTokens,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[AppSettingsStore.KEY_TWITCH_ACCESS_TOKEN] = tokens.accessToken
        preferences[AppSettingsStore.KEY_TWITCH_REFRESH_TOKEN] = tokens.refreshToken
        preferences[AppSettingsStore.KEY_TWITCH_TOKEN_EXPIRY] = tokens.expiryMs
    }
}
