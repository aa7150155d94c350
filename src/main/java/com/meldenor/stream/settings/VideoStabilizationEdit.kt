/*
 * Stores the given on/off flag under the video stabilization key of the preferences it is invoked
 * on.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class VideoStabilizationEdit(
    private val enabled: Boolean,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[AppSettingsStore.KEY_VIDEO_STABILIZATION] = enabled
    }
}
