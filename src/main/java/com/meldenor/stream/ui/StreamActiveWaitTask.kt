/*
 * Suspends until the stream controller's state flow emits a state for which isActive holds, then
 * returns that state.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.core.streaming.StreamState
import com.meldenor.stream.core.streaming.isActive
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

internal class StreamActiveWaitTask(
    private val model: PreviewViewModel,
) : suspend (CoroutineScope) -> StreamState {
    /**
     * Collection stops at the first match; if the flow completes without one, first throws.
     */
    override suspend fun invoke(scope: CoroutineScope): StreamState =
        model.streamController.state.first { it.isActive() }
}
