/*
 * Suspends until the stream controller's state flow emits Idle, then returns that state.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.core.streaming.StreamState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

internal class StreamIdleWaitTask(
    private val model: PreviewViewModel,
) : suspend (CoroutineScope) -> StreamState {
    /**
     * Only Idle ends the wait, so Failed and every other state keep it suspended.
     */
    override suspend fun invoke(scope: CoroutineScope): StreamState =
        model.streamController.state.first { it is StreamState.Idle }
}
