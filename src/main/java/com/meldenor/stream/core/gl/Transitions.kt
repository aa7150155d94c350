package com.meldenor.stream.core.gl

/**
 * Scale bump reached at the end of the zoom transition (1.0 -> 1.0 + this).
 */
const val ZOOM_MAX_EXTRA_SCALE: Float = 0.18f

/**
 * Progress at which the scene snaps: 0.5 for dip-to-black, 0 for the other flavours.
 */
fun transitionGate(type: TransitionType): Float = when (type) {
    TransitionType.CROSSFADE -> 0f
    TransitionType.DIP_TO_BLACK -> 0.5f
    TransitionType.WIPE -> 0f
    TransitionType.ZOOM -> 0f
}

/**
 * Per-pass modulation params for a transition [progress] (clamped to [0,1]).
 * Dip-to-black keeps the old scene under a rising black matte up to 0.5, then drops the
 * old scene and fades the matte out; crossfade, wipe and zoom run over the whole range.
 */
fun transitionParams(type: TransitionType, progress: Float): TransitionParams {
    val p = progress.coerceIn(0f, 1f)
    return when (type) {
        // Black reaches 1 at p = 0.5 while the old scene is still opaque; p = 0.75 gives 0.5.
        TransitionType.DIP_TO_BLACK -> if (p <= 0.5f) {
            TransitionParams(snapAlpha = 1f, blackAlpha = p * 2f, snapScale = 1f, wipeFrac = 1f)
        } else {
            TransitionParams(snapAlpha = 0f, blackAlpha = (1f - p) * 2f, snapScale = 1f, wipeFrac = 1f)
        }
        TransitionType.CROSSFADE -> TransitionParams(
            snapAlpha = 1f - p,
            blackAlpha = 0f,
            snapScale = 1f,
            wipeFrac = 1f,
        )
        TransitionType.WIPE -> TransitionParams(
            snapAlpha = 1f,
            blackAlpha = 0f,
            snapScale = 1f,
            wipeFrac = 1f - p,
        )
        // At p = 1 the old scene is fully transparent at scale 1.18.
        TransitionType.ZOOM -> TransitionParams(
            snapAlpha = 1f - p,
            blackAlpha = 0f,
            snapScale = 1f + ZOOM_MAX_EXTRA_SCALE * p,
            wipeFrac = 1f,
        )
    }
}

// ── Overlay transition pacing ───────────────────────────────────────────────────────────────

/**
 * Where the old→new transition is, 0..1 (0 = old scene only, [gate] = snap point,
 * 1 = new scene only), derived from wall-clock times.
 *
 *  - No ready mark yet: progress runs from 0 up to [gate] over [outMs] after the start
 *    (straight to [gate] when [outMs] is 0 or less).
 *  - Ready mark seen: once both [sinceReadyMs] and the time past the old-scene phase
 *    are non-negative, `progress = gate + (1 - gate) × elapsed / inMs` (1 when [inMs]
 *    is 0 or less).
 */
fun transitionProgress(
    gate: Float,
    sinceStartMs: Long,
    sinceReadyMs: Long?,
    outMs: Long,
    inMs: Long,
): Float {
    val gateP = gate.coerceIn(0f, 1f)
    // Example: gate 0.5, outMs 400, 200 ms since start gives 0.25, capped at the gate.
    val pre = if (outMs <= 0L) gateP
        else (sinceStartMs.toFloat() / outMs * gateP).coerceIn(0f, gateP)
    if (sinceReadyMs != null) {
        // The old-scene phase lasts outMs, or nothing when there is no gate.
        val oldDuration = if (gateP > 0f) outMs else 0L
        // Both clocks must pass: e.g. gate 0.5, outMs 400, inMs 400, start 500, ready 300 gives
        // window 100 and progress 0.625.
        val sinceWindowMs = minOf(
            sinceReadyMs,
            sinceStartMs - oldDuration,
        )
        // Until the ready mark and the old-scene phase have both passed, progress holds at the
        // pre-gate value.
        if (sinceWindowMs < 0L) return pre
        if (inMs <= 0L) return 1f
        return (gateP + (1f - gateP) * (sinceWindowMs.toFloat() / inMs).coerceIn(0f, 1f))
            .coerceIn(0f, 1f)
    }
    return pre
}
