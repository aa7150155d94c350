package com.meldenor.stream.core.gl

/** Per-pass modulation values for the active overlay transition. */
data class TransitionParams(
    /** Old-scene alpha. */
    val snapAlpha: Float,
    /** Black-quad alpha (0 = invisible, 1 = fully black). */
    val blackAlpha: Float,
    /** Old-scene quad scale. */
    val snapScale: Float,
    /** New-scene wipe reveal fraction (0..1). */
    val wipeFrac: Float,
)
