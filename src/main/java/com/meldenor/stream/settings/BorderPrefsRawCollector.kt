/*
 * Converts each preferences map into a BorderPrefsRaw snapshot and passes it downstream, as the
 * collector that BorderPrefsRawFlow installs on its source. Unset keys stay null here, so
 * BorderStyleCollector later applies the defaults and clamping.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Emits a [AppSettingsStore.BorderPrefsRaw] snapshot from each full preferences map. */
class BorderPrefsRawCollector(
    /** Downstream raw border prefs snapshots. */
    private val collector: FlowCollector<AppSettingsStore.BorderPrefsRaw>,
) : FlowCollector<Preferences> {
    /**
     * Runs once per upstream map and suspends until downstream handles the snapshot.
     */
    override suspend fun emit(value: Preferences) {
        // Absent keys read as null instead of throwing.
        collector.emit(
            AppSettingsStore.BorderPrefsRaw(
                mode = value[AppSettingsStore.KEY_BORDER_MODE],
                colorA = value[AppSettingsStore.KEY_BORDER_COLOR_A],
                colorB = value[AppSettingsStore.KEY_BORDER_COLOR_B],
                colorC = value[AppSettingsStore.KEY_BORDER_COLOR_C],
                thirdColor = value[AppSettingsStore.KEY_BORDER_THIRD_COLOR],
                double = value[AppSettingsStore.KEY_BORDER_DOUBLE],
                thickness = value[AppSettingsStore.KEY_BORDER_THICKNESS],
                opacity = value[AppSettingsStore.KEY_BORDER_OPACITY],
                animate = value[AppSettingsStore.KEY_BORDER_ANIMATE],
                speed = value[AppSettingsStore.KEY_BORDER_SPEED],
            ),
        )
    }
}
