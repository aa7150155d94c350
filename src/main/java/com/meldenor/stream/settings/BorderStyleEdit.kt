/*
 * Writes every field of one border style to its own key inside a single edit, so the stored style
 * changes as a whole when the edit commits.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

/** Persists the fields of a [BorderStyle] to their keys. */
internal class BorderStyleEdit(
    private val style: BorderStyle,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // Stored by the enum constant's name, not its ordinal, so reordering the constants does
        // not change what is saved.
        preferences[AppSettingsStore.KEY_BORDER_MODE] = style.mode.name
        preferences[AppSettingsStore.KEY_BORDER_COLOR_A] = style.colorA
        preferences[AppSettingsStore.KEY_BORDER_COLOR_B] = style.colorB
        preferences[AppSettingsStore.KEY_BORDER_COLOR_C] = style.colorC
        preferences[AppSettingsStore.KEY_BORDER_THIRD_COLOR] = style.gradientThirdColor
        preferences[AppSettingsStore.KEY_BORDER_DOUBLE] = style.gradientDouble
        // Thickness, opacity and speed are written as given; this edit clamps none of them.
        preferences[AppSettingsStore.KEY_BORDER_THICKNESS] = style.thicknessScale
        preferences[AppSettingsStore.KEY_BORDER_OPACITY] = style.opacity
        preferences[AppSettingsStore.KEY_BORDER_ANIMATE] = style.animate
        preferences[AppSettingsStore.KEY_BORDER_SPEED] = style.animateSpeed
    }
}
