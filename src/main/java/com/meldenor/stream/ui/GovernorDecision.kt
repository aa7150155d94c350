package com.meldenor.stream.ui

/** Governor decision: new state, optional bitrate to apply, protection flag. */
internal data class GovernorDecision(
    val state: GovernorState,
    val setBitrateBps: Int?,
    val protectionActive: Boolean,
)
