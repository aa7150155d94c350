/*
 * Caches the channel's ids encoded together with the slug they belong to, and records whether they
 * were confirmed; both keys change in the same edit.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class CacheChannelIdsEdit(
    private val slug: String,
    private val ids: KickChannelIds,
    private val confirmed: Boolean,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[AppSettingsStore.KEY_KICK_CHATROOM] = encodeKickIdCache(slug, ids)
        preferences[AppSettingsStore.KEY_KICK_CHATROOM_CONFIRMED] = confirmed
    }
}
