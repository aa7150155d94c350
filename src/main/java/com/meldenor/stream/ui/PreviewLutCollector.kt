/*
 * Passes each LUT, null included, to the holder's current engine; if there is no engine, the value
 * is dropped.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.core.gl.PackedLut
import kotlinx.coroutines.flow.FlowCollector

class PreviewLutCollector(private val model: PreviewViewModel) : FlowCollector<PackedLut?> {
    override suspend fun emit(lut: PackedLut?) {
        model.engineHolder.peek()?.setLut(lut)
    }
}
