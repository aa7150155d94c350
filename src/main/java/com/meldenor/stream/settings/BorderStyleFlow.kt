package com.meldenor.stream.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Builds a [BorderStyle] from raw border preferences, using [parseBorderMode] and defaults when values are null. */
public class BorderStyleFlow(
    /** Raw border preferences snapshot stream. */
    private val source: Flow<AppSettingsStore.BorderPrefsRaw>,
) : Flow<BorderStyle> {
    override suspend fun collect(collector: FlowCollector<BorderStyle>) {
        // Each collect re-collects the source and emits one style per raw snapshot, without
        // deduplication.
        source.collect(BorderStyleCollector(collector))
    }
}
