package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

/** Stores [min] and [max] verbatim, without reconciling the pair. */
internal class AdaptiveBoundsEdit(
    private val min: Int,
    private val max: Int,
) : suspend (MutablePreferences) -> Unit {
    /**
     * An inverted pair such as min 6000 and max 2000 is written as given.
     */
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[AppSettingsStore.KEY_ABR_MIN_KBPS] = min
        preferences[AppSettingsStore.KEY_ABR_MAX_KBPS] = max
    }
}
