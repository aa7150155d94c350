/*
 * Stores an already-normalized slug and, when it differs from the stored one, drops the cached
 * chatroom and its confirmed flag; a first save with no stored slug clears them too, while saving
 * the same slug keeps the cache.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class KickSlugEdit(private val normalized: String) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        val previous = prefs[AppSettingsStore.KEY_KICK_SLUG]
        prefs[AppSettingsStore.KEY_KICK_SLUG] = normalized
        // A different slug invalidates the cached chatroom.
        if (previous != normalized) {
            prefs.remove(AppSettingsStore.KEY_KICK_CHATROOM)
            prefs.remove(AppSettingsStore.KEY_KICK_CHATROOM_CONFIRMED)
        }
    }
}
