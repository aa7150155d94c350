package com.meldenor.stream.core.gl

/**
 * One active transition.
 *
 * @param type         Which effect drives the overlay.
 * @param newDual      Whether the new overlay is in dual layout.
 * @param oldDual      Whether the old overlay is in dual layout.
 * @param oldMainSlot  Which slot was the main slot in the old overlay.
 * @param waitReconfigA Whether the transition waits for reconfigure A.
 * @param waitReconfigB Whether the transition waits for reconfigure B.
 */
data class TransitionSpec(
    val type: TransitionType,
    val newDual: Boolean,
    val oldDual: Boolean,
    val oldMainSlot: Int,
    val waitReconfigA: Boolean,
    val waitReconfigB: Boolean,
)
