package com.meldenor.stream.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Int-typed settings flow; every upstream value is passed on through IntSettingCollector.
private class IntSettingFlow(
    private val upstream: Flow<Int>,
) : Flow<Int> {
    /**
     * Each collect call starts a new upstream collection; values pass through unchanged and in
     * order.
     */
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(IntSettingCollector(collector))
    }
}
