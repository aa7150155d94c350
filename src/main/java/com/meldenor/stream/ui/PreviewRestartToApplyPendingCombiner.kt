package com.meldenor.stream.ui

import com.meldenor.stream.core.streaming.StreamSettings
import com.meldenor.stream.core.streaming.StreamState

/**
 * A null last value means nothing has been applied yet, so no restart is asked for. Settings that
 * are not startable are never offered.
 */
internal class PreviewRestartToApplyPendingCombiner :
    suspend (StreamState, StreamSettings, StreamSettings?) -> Boolean {
    // A live stream needs a restart when the applied settings differ from the last ones and can be started.
    override suspend fun invoke(
        state: StreamState,
        appliedSettings: StreamSettings,
        lastAppliedSettings: StreamSettings?,
    ): Boolean = state is StreamState.Live &&
        lastAppliedSettings != null &&
        appliedSettings != lastAppliedSettings &&
        appliedSettings.isStartable()
}
