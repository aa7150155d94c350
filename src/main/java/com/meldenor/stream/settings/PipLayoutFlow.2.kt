package com.meldenor.stream.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each upstream value to a settings [PipLayout]. */
public class PipLayoutFlow(
    /** Upstream values to convert into [PipLayout]. */
    private val source: Flow<String?>,
) : Flow<PipLayout> {
    override suspend fun collect(collector: FlowCollector<PipLayout>) {
        source.collect(PipLayoutCollector(collector))
    }
}
