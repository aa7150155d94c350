/*
 * Maps each upstream string to a WebSource list via WebSourceCodec.parse.
 */
package com.meldenor.stream.settings

import com.meldenor.stream.core.websource.WebSource
import com.meldenor.stream.core.websource.WebSourceCodec
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class WebSourcesFlow(
    private val upstream: Flow<String>,
) : Flow<List<WebSource>> {
    override suspend fun collect(collector: FlowCollector<List<WebSource>>) {
        upstream.collect(
            object : FlowCollector<String> {
                override suspend fun emit(value: String) {
                    // Parsing runs per emission in the collecting coroutine; an exception thrown
                    // by parse propagates out of collect and ends collection.
                    collector.emit(WebSourceCodec.parse(value))
                }
            },
        )
    }
}
