package com.meldenor.stream.ui

import com.meldenor.stream.core.gl.CompositorEngine
import com.meldenor.stream.core.streaming.EncoderSurface
import kotlinx.coroutines.flow.FlowCollector

/** Points the engine at the encoder surface, or clears the target when there is none. */
object PreviewEnginePairCollector : FlowCollector<Pair<CompositorEngine?, EncoderSurface?>> {
    override suspend fun emit(pair: Pair<CompositorEngine?, EncoderSurface?>) {
        val (engine, surface) = pair
        // Without an engine there is nothing to configure, so the surface is ignored.
        engine ?: return
        // A null surface clears the encoder target instead of leaving the previous one set.
        surface?.let { engine.setEncoderTarget(it.surface, it.width, it.height) } ?: engine.clearEncoderTarget()
    }
}
