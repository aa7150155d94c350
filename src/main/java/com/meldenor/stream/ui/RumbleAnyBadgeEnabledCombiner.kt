package com.meldenor.stream.ui

/** Combines the three badge-section toggles. */
internal class RumbleAnyBadgeEnabledCombiner : suspend (Boolean, Boolean, Boolean) -> Boolean {
    /**
     * True when any toggle is on. Only all three off gives false.
     */
    override suspend operator fun invoke(
        a: Boolean,
        b: Boolean,
        c: Boolean,
    ): Boolean = a || b || c
}
