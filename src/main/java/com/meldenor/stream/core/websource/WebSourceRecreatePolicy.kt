package com.meldenor.stream.core.websource

/**
 * Decides whether a WebSource whose renderer went away should be
 * recreated, and with what backoff:
 *
 *  - **Stable-run reset.** A failure recorded more than [stableResetMs]
 *    after the previous one starts a fresh burst instead of being
 *    counted as a continuation.
 *
 *  - **Burst-based give-up.** [maxFailures] failures *within one burst*
 *    are the cap. A burst is a sequence of failures each no further than
 *    [stableResetMs] from the previous one.
 *
 *  - **Exponential backoff capped at [maxDelayMs].** Saturating at
 *    30 s by default.
 *
 * Time comes only from the [now] lambda.
 */
class WebSourceRecreatePolicy(
    private val baseDelayMs: Long = 500L,
    private val maxDelayMs: Long = 30_000L,
    private val maxFailures: Int = 5,
    private val stableResetMs: Long = 60_000L,
    private val now: () -> Long,
) {
    private data class State(var failures: Int, var lastFailureMs: Long)
    private val states = HashMap<String, State>()

    /**
     * Called when [id]'s renderer goes away. Returns when to retry, or
     * [RecreateDecision.GiveUp] when the WebSource has failed too often
     * inside the current burst.
     *
     * The counter is keyed by [id] so each WebSource gets an independent
     * budget. [forget] clears the per-id state.
     */
    fun onRendererGone(id: String): RecreateDecision {
        /**
         * Time is read once, so the gap check and the stored timestamp use the same value.
         */
        val ts = now()
        val state = states[id]

        /**
         * A gap of exactly stableResetMs still continues the burst; only a longer gap resets it.
         */
        val nextFailures: Int = if (state == null || (ts - state.lastFailureMs) > stableResetMs) {
            // First failure in a fresh burst — either ever, or after a stable run.
            1
        } else {
            state.failures + 1
        }

        /**
         * With the default cap of 5, failures 1 to 4 get a retry and the fifth gives up. Removing
         * the state means a later failure starts a new burst at 1.
         */
        if (nextFailures >= maxFailures) {
            states.remove(id)
            return RecreateDecision.GiveUp
        }
        states[id] = State(failures = nextFailures, lastFailureMs = ts)

        // Exponential: baseDelay * 2^(failures - 1). failures=1 -> baseDelay,
        // failures=2 -> 2*baseDelay, ..., clamped to maxDelayMs.
        val shiftForBackoff = (nextFailures - 1).coerceAtMost(32) // avoid Long overflow
        /**
         * This branch is needed because coerceIn throws when its minimum exceeds its maximum.
         */
        val delay = if (baseDelayMs >= maxDelayMs) {
            maxDelayMs
        } else {
            (baseDelayMs shl shiftForBackoff).coerceIn(baseDelayMs, maxDelayMs)
        }
        /**
         * Example with defaults: failures=4 gives 500 shl 3 = 4000 ms; failures=1 gives 500 ms.
         */
        return RecreateDecision.Retry(delay)
    }

    /** Clears the failure state kept for [id]. */
    fun forget(id: String) {
        states.remove(id)
    }

    /** Number of failures in the current burst for [id], or 0 when none is tracked. */
    fun failureCount(id: String): Int = states[id]?.failures ?: 0
}
