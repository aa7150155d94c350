package com.meldenor.stream.ui

/**
 * Action to take for the Rumble poll loop at a tick boundary.
 */
enum class RumblePollAction {
    /** Stop the loop and clear the snapshot. */
    CLEAR_AND_STOP,

    /** Stop the loop only. */
    STOP,

    /** Keep polling. */
    LEAVE,

    /** Re-apply the snapshot. */
    RESTART,
}
