package com.meldenor.stream.core.chat

const val END_NOT_OBSERVED = -1L

/** A session held at least this long counts as healthy and restarts the backoff. */
const val HEALTHY_SESSION_MS = 10_000L

fun reconnectStart(initialMs: Long): ReconnectState = ReconnectState(0, initialMs)

/** How long a session stayed alive, or null when it never subscribed. */
fun sessionHeldMs(subscribedAtMs: Long, lastAliveAtMs: Long): Long? {
    // A zero or negative subscribe time means the session never subscribed.
    if (subscribedAtMs <= 0L) return null
    // Clamped so a last-alive time before the subscribe time gives 0, not a negative duration.
    return (lastAliveAtMs - subscribedAtMs).coerceAtLeast(0L)
}

/**
 * Adjusts the backoff after a session ended: a healthy session starts over, an end that
 * wasn't observed resets the delay, and an observed end resets it only if the session
 * lasted at least [initialMs].
 */
fun afterSession(state: ReconnectState, heldForMs: Long?, endObserved: Boolean, initialMs: Long): ReconnectState {
    // Without a subscription there is nothing to judge, so the backoff stays as it was.
    if (heldForMs == null) return state
    if (heldForMs >= HEALTHY_SESSION_MS) return reconnectStart(initialMs)
    // The delay drops to initialMs, but the attempt count carries on.
    if (!endObserved) return resetBackoff(state, initialMs)
    // A short observed session keeps the grown delay, so quick repeated drops keep backing off.
    return if (heldForMs >= initialMs) resetBackoff(state, initialMs) else state
}

/** Keeps the attempt count but drops the delay back to [initialMs]. */
fun resetBackoff(state: ReconnectState, initialMs: Long): ReconnectState = state.copy(nextDelayMs = initialMs)

/** The step to take now, and the state for the next drop with the delay doubled up to [maxMs]. */
fun onDrop(state: ReconnectState, maxMs: Long): Pair<ReconnectStep, ReconnectState> =
    ReconnectStep(state.attempt + 1, state.nextDelayMs) to
        ReconnectState(state.attempt + 1, (state.nextDelayMs * 2L).coerceAtMost(maxMs))
