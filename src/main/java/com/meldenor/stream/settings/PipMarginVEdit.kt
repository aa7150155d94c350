/*
 * Stores the vertical margin in pixels after clampPipMargin, matching how the horizontal margin is
 * limited.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class PipMarginVEdit(private val verticalPx: Int) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[AppSettingsStore.KEY_PIP_MARGIN_V] = clampPipMargin(verticalPx)
    }
}
