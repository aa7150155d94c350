package com.meldenor.stream.ui

import kotlinx.coroutines.CoroutineScope

/** Stops the mic level monitor and waits until it has finished. */
internal class MicMonitorStopTask(
    private val model: PreviewViewModel
) : suspend (CoroutineScope) -> Unit {
    /**
     * Suspends the caller until the monitor has stopped; the scope itself is unused.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        model.micLevelMonitor.stopAndAwait()
    }
}
