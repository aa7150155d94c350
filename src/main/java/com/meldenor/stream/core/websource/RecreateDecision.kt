/*
 * Sealed two-outcome decision: retry after a delay, or give up.
 */
package com.meldenor.stream.core.websource

sealed interface RecreateDecision {
    data class Retry(val delayMs: Long) : RecreateDecision
    data object GiveUp : RecreateDecision
}
