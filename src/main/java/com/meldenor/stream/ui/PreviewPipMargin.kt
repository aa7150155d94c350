package com.meldenor.stream.ui

import com.meldenor.stream.settings.PipLayout
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Pip layout flow mapped to its horizontal and vertical margins. */
class PreviewPipMargin(private val flow: Flow<PipLayout>) : Flow<Pair<Int, Int>> {
    override suspend fun collect(collector: FlowCollector<Pair<Int, Int>>) {
        // Each collection subscribes to the layout flow and emits one margin pair per layout.
        flow.collect(PreviewPipMarginMapCollector(collector))
    }
}
