package com.meldenor.stream.ui

import com.meldenor.stream.core.gl.CompositorEngine
import com.meldenor.stream.core.streaming.StreamSettings
import kotlinx.coroutines.flow.FlowCollector

/** Applies the configured output size to the engine while the flag is set. */
object PreviewSettingsTripleCollector : FlowCollector<Triple<CompositorEngine?, StreamSettings, Boolean>> {
    override suspend fun emit(triple: Triple<CompositorEngine?, StreamSettings, Boolean>) {
        val (engine, settings, active) = triple
        // Inactive emissions and a null engine both skip the call; nothing is stored for later.
        if (active) engine?.setConfiguredOutputSize(settings.width, settings.height)
    }
}
