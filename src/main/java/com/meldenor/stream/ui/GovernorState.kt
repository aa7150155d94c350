package com.meldenor.stream.ui

/** Governor state: whether a reapply is needed and the last scale. */
internal data class GovernorState(val needsReapply: Boolean = true, val lastScale: Double = 1.0)
