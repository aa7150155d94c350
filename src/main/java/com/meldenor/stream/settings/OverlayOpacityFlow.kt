/*
 * Emits an overlay opacity for each preferences snapshot, treating a missing value as fully opaque
 * and clamping into the allowed range.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OverlayOpacityFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        upstream.collect { p ->
            val v = p[AppSettingsStore.KEY_OVERLAY_OPACITY] ?: 1f
            // A stored 1.5 emits 1.
            collector.emit(v.coerceIn(AppSettingsStore.OVERLAY_OPACITY_MIN, 1f))
        }
    }
}
