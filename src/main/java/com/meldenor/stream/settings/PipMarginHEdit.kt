/*
 * Stores the horizontal margin in pixels after clampPipMargin, the same limit the vertical margin
 * edit applies.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class PipMarginHEdit(private val horizontalPx: Int) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[AppSettingsStore.KEY_PIP_MARGIN_H] = clampPipMargin(horizontalPx)
    }
}
