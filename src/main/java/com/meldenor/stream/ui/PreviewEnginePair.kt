/*
 * Builds the engine and surface pair that PreviewEnginePairCollector consumes; either side may be
 * null.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.core.gl.CompositorEngine
import com.meldenor.stream.core.streaming.EncoderSurface

fun previewEnginePair(engine: CompositorEngine?, surface: EncoderSurface?): Pair<CompositorEngine?, EncoderSurface?> {
    return engine to surface
}
