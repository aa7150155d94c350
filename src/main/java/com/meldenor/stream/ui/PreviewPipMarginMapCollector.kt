package com.meldenor.stream.ui

import com.meldenor.stream.settings.PipLayout
import kotlinx.coroutines.flow.FlowCollector

/** Maps each pip layout to its horizontal and vertical margins. */
class PreviewPipMarginMapCollector(private val collector: FlowCollector<Pair<Int, Int>>) : FlowCollector<PipLayout> {
    override suspend fun emit(value: PipLayout) {
        // Horizontal comes first and vertical second, matching how PreviewPipMarginCollector
        // destructures the pair.
        collector.emit(value.marginHpx to value.marginVpx)
    }
}
