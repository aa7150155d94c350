package com.meldenor.stream.settings

/** Pure reconciliation rules for the adaptive bitrate settings. */
object AdaptiveBitratePrefs {
    /** Clamp min to [1, max]; max<=0 means unlimited (min just stays >= 1). */
    fun reconcile(minKbps: Int, maxKbps: Int): Pair<Int, Int> {
        // The guard keeps the coerceIn range non-empty, e.g. (500, 300) yields min 300.
        val min = if (maxKbps > 0) minKbps.coerceIn(1, maxKbps) else minKbps.coerceAtLeast(1)
        // Any max <= 0 comes back as 0, still meaning unlimited.
        return min to maxKbps.coerceAtLeast(0)
    }
}
