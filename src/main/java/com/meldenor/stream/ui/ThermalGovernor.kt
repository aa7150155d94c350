package com.meldenor.stream.ui

import com.meldenor.stream.core.streaming.StreamState
import com.meldenor.stream.overlay.ThermalSeverity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * Encoder bitrate multiplier for a given overlay thermal [severity].
 *
 *  - [ThermalSeverity.OK]   -> 1.0 (no change)
 *  - [ThermalSeverity.WARN] -> 0.6 (target = ceiling × 0.6)
 *  - [ThermalSeverity.CRIT] -> 0.35 (target = ceiling × 0.35)
 */
fun thermalScaleFor(severity: ThermalSeverity): Double = when (severity) {
    ThermalSeverity.OK -> 1.0
    ThermalSeverity.WARN -> 0.6
    ThermalSeverity.CRIT -> 0.35
}

/**
 * Pure transition function.
 *
 * @param severity the latest overlay thermal severity, or null when no
 * stream is Live.
 * @param ceilingKbps the bitrate ceiling in kbps the scale is applied to.
 */
internal fun thermalGovernorStep(
    state: GovernorState,
    severity: ThermalSeverity?,
    ceilingKbps: Int,
): GovernorDecision {
    // Not Live or no ceiling: release, mark for reapply and leave the encoder untouched.
    if (ceilingKbps <= 0 || severity == null) {
        // needsReapply forces the first Live tick to apply a target, even at scale 1.0.
        return GovernorDecision(GovernorState(true, 1.0), null, false)
    }

    val scale = thermalScaleFor(severity)
    // Exact Double comparison holds because scale only ever comes from the three fixed constants.
    if (!state.needsReapply && scale == state.lastScale) {
        // Scale for this severity hasn't changed: no redundant apply.
        return GovernorDecision(
            state,
            null,
            scale < 1.0,
        )
    }
    // The ceiling is in kbps and the target in bps, so 4000 kbps at WARN gives 4000 × 1000 × 0.6 =
    // 2,400,000. Any apply clears needsReapply, so later ticks at the same scale emit nothing to
    // apply.
    return GovernorDecision(
        GovernorState(false, scale),
        (ceilingKbps * 1000 * scale).toInt(),
        scale < 1.0,
    )
}

/**
 * The app-wide governor: accumulates [thermalGovernorStep]'s transitions over
 * [state] (is any stream Live) and [severityWhileLive] (the overlay thermal
 * severity stream), emitting a [GovernorDecision] for every distinct severity
 * while Live and a release decision whenever streaming stops being Live.
 *
 * [flatMapLatest] on the Live flag resubscribes to the severity flow on every
 * Live/not-Live edge, so a severity watcher from a previous session is torn
 * down rather than kept across sessions.
 */
internal fun governorDecisions(
    state: Flow<StreamState>,
    severityWhileLive: Flow<ThermalSeverity>,
    ceilingKbps: () -> Int,
): Flow<GovernorDecision> = flow {
    // Each collector starts from a fresh GovernorState, so collectors never share reapply or scale
    // state.
    var govState = GovernorState()
    // ceilingKbps() is read only when a severity or Live edge arrives, so a changed ceiling waits
    // for the next one.
    state.map { it is StreamState.Live }
        .distinctUntilChanged()
        .flatMapLatest { isLive ->
            if (isLive) severityWhileLive.distinctUntilChanged() else flowOf<ThermalSeverity?>(null)
        }
        .collect { severity ->
            val decision = thermalGovernorStep(govState, severity, ceilingKbps())
            govState = decision.state
            emit(decision)
        }
}
