/*
 * Turns each Preferences snapshot into a TwitchTokens value, or null when the stored credentials
 * are incomplete, and forwards it downstream, so collectors see either a full token set or
 * nothing.
 */
package com.meldenor.stream.settings

import com.meldenor.stream.core.platform.TwitchTokens
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

@Suppress("UnsafeFlowInvocation")
class TwitchTokensCollector(
    private val downstream: FlowCollector<TwitchTokens?>,
) : FlowCollector<Preferences> {
    // Emits null unless both tokens are non-blank and an expiry is stored.
    override suspend fun emit(value: Preferences) =
        downstream.emit(
            if (
                value[AppSettingsStore.KEY_TWITCH_ACCESS_TOKEN] != null &&
                value[AppSettingsStore.KEY_TWITCH_ACCESS_TOKEN]!!.isNotBlank() &&
                value[AppSettingsStore.KEY_TWITCH_REFRESH_TOKEN] != null &&
                value[AppSettingsStore.KEY_TWITCH_REFRESH_TOKEN]!!.isNotBlank() &&
                value[AppSettingsStore.KEY_TWITCH_TOKEN_EXPIRY] != null
            ) {
                // These !! reads rely on the guard having checked the same keys in this same
                // snapshot. The expiry gets no range check, so any stored number passes.
                TwitchTokens(
                    accessToken = value[AppSettingsStore.KEY_TWITCH_ACCESS_TOKEN]!!,
                    refreshToken = value[AppSettingsStore.KEY_TWITCH_REFRESH_TOKEN]!!,
                    expiryMs = value[AppSettingsStore.KEY_TWITCH_TOKEN_EXPIRY]!!,
                )
            } else {
                null
            },
        )
}
