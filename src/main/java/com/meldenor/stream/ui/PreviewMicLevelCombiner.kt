package com.meldenor.stream.ui

import com.meldenor.stream.core.streaming.MicLevel
import com.meldenor.stream.core.streaming.StreamState

internal class PreviewMicLevelCombiner :
    suspend (StreamState, MicLevel, MicLevel, Boolean) -> MicLevel {
    // Muted shows silence; while idle or failed the held level is shown instead of the fresh one.
    override suspend fun invoke(
        state: StreamState,
        fresh: MicLevel,
        held: MicLevel,
        effectivelyMuted: Boolean,
    ): MicLevel = when {
        // Mute is checked first, so a muted mic reads silent even while idle or failed.
        effectivelyMuted -> MicLevel.SILENT
        // Idle and Failed never show the fresh level.
        state is StreamState.Idle || state is StreamState.Failed -> held
        else -> fresh
    }
}
