/*
 * Records the given version code under the What's new last-seen key of the preferences it is
 * invoked on.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class WhatsNewLastSeenVersionEdit(
    private val versionCode: Int,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[AppSettingsStore.KEY_WHATS_NEW_LAST_SEEN] = versionCode
    }
}
