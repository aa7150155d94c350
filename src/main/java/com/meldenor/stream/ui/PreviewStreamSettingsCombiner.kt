package com.meldenor.stream.ui

import com.meldenor.stream.core.streaming.StreamProfile
import com.meldenor.stream.core.streaming.StreamSettings

/**
 * Picks the settings of the selected profile, falling back to the first profile,
 * and to default settings when there is none or it has no settings.
 */
internal class PreviewStreamSettingsCombiner :
    suspend (List<StreamProfile>, String?, Boolean) -> StreamSettings {
    override suspend fun invoke(
        profiles: List<StreamProfile>,
        selectedId: String?,
        selectionLoaded: Boolean
    ): StreamSettings {
        // Until the selection loads, defaults come back even if profiles exist, so the first
        // profile is never applied by mistake.
        if (!selectionLoaded) return StreamSettings()
        // An unknown or null selectedId falls back to the first profile. An empty list gives
        // defaults.
        return (profiles.find { it.id == selectedId } ?: profiles.firstOrNull())?.settings
            ?: StreamSettings()
    }
}
