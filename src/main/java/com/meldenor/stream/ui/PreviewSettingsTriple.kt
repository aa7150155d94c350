/*
 * Bundles the engine, settings and active flag that PreviewSettingsTripleCollector unpacks to set
 * the output size.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.core.gl.CompositorEngine
import com.meldenor.stream.core.streaming.StreamSettings

fun previewSettingsTriple(engine: CompositorEngine?, settings: StreamSettings, active: Boolean): Triple<CompositorEngine?, StreamSettings, Boolean> {
    return Triple(engine, settings, active)
}
