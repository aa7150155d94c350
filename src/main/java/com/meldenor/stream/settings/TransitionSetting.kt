package com.meldenor.stream.settings

import com.meldenor.stream.core.gl.TransitionType

/**
 * Which transition effect to run on a camera cut. [RANDOM] picks one of the four
 * transitions per call of [resolveTransition].
 */
enum class TransitionSetting {
    OFF,
    CROSSFADE,
    DIP_TO_BLACK,
    WIPE,
    ZOOM,
    RANDOM,
}

/**
 * List order fixes which roll maps to which type: roll 0 gives CROSSFADE.
 */
private val RANDOM_TYPES = listOf(
    TransitionType.CROSSFADE,
    TransitionType.DIP_TO_BLACK,
    TransitionType.WIPE,
    TransitionType.ZOOM,
)

/**
 * Resolves a [TransitionSetting] (plus a [roll] used only for RANDOM) into the
 * [TransitionType] to run for the next cut, or null for a hard cut (no transition).
 */
fun resolveTransition(setting: TransitionSetting, roll: Int): TransitionType? = when (setting) {
    TransitionSetting.OFF -> null
    TransitionSetting.CROSSFADE -> TransitionType.CROSSFADE
    TransitionSetting.DIP_TO_BLACK -> TransitionType.DIP_TO_BLACK
    TransitionSetting.WIPE -> TransitionType.WIPE
    TransitionSetting.ZOOM -> TransitionType.ZOOM
    // floorMod keeps the index in 0..3 even for negative rolls, so roll -1 picks ZOOM and roll 5
    // picks DIP_TO_BLACK.
    TransitionSetting.RANDOM -> RANDOM_TYPES[Math.floorMod(roll, RANDOM_TYPES.size)]
}
