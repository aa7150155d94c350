/*
 * Saves the chosen inset corner under its key by the enum constant's name, replacing the earlier
 * choice.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.meldenor.stream.core.gl.InsetCorner

internal class PipCornerEdit(private val corner: InsetCorner) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[AppSettingsStore.KEY_PIP_CORNER] = corner.name
    }
}
