/*
 * Saves the chosen inset shape under its key by the enum constant's name, overwriting the previous
 * shape.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.meldenor.stream.core.gl.InsetShape

internal class PipShapeEdit(private val shape: InsetShape) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[AppSettingsStore.KEY_PIP_SHAPE] = shape.name
    }
}
