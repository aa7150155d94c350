package com.meldenor.stream.ui

/**
 * Pure polled-lifecycle decision.
 *
 * A disable (`configEmpty`) ALWAYS clears and stops — even while `wanted` is false. Otherwise a poll
 * that is not wanted stops; a running poll with the same config is left alone; anything else
 * restarts. A key rotation (running, config differs) restarts.
 */
internal fun youTubePollAction(
        configEmpty: Boolean,
        wanted: Boolean,
        pollActive: Boolean,
        samePolledConfig: Boolean,
): YouTubePollAction = when {
    configEmpty -> YouTubePollAction.CLEAR_AND_STOP
    !wanted -> YouTubePollAction.STOP
    pollActive && samePolledConfig -> YouTubePollAction.LEAVE
    else -> YouTubePollAction.RESTART
}
