package com.meldenor.stream.ui

/** What to do with the polled lifecycle for the current enable/foreground/config triple. */
internal enum class YouTubePollAction {
    /**
     * Unlike STOP, this also empties messages, polledConfig and status.
     */
    CLEAR_AND_STOP,
    STOP,
    LEAVE,
    RESTART
}
