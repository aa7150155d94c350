/*
 * Converts each raw Pip preference record into a PipLayout, emitting once per record, with missing
 * fields defaulted and the rest parsed or clamped.
 */
package com.meldenor.stream.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PipLayoutFlow(
    private val upstream: Flow<AppSettingsStore.PipPrefsRaw>,
) : Flow<PipLayout> {
    override suspend fun collect(collector: FlowCollector<PipLayout>) {
        // A missing slot gives 0, and a stored 5 gives 1.
        upstream.collect { raw ->
            collector.emit(
                PipLayout(
                    parseInsetCorner(raw.corner),
                    (raw.mainSlot ?: 0).coerceIn(0, 1),
                    parseInsetShape(raw.shape),
                    clampPipMargin(raw.marginH ?: DEFAULT_PIP_MARGIN_PX),
                    clampPipMargin(raw.marginV ?: DEFAULT_PIP_MARGIN_PX),
                ),
            )
        }
    }
}
