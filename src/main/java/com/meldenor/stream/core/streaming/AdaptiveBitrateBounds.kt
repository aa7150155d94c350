package com.meldenor.stream.core.streaming

/** Clamps the adaptive bitrate to the configured min/max bounds and the ceiling. */
object AdaptiveBitrateBounds {

    fun effectiveMaxBps(maxBps: Int, ceilingBps: Int): Int {
        // A maxBps of zero or below means no configured max, so the ceiling applies. For example,
        // max 0 with ceiling 6_000_000 gives 6_000_000, and max 8_000_000 with ceiling 6_000_000
        // also gives 6_000_000.
        val configuredMax = if (maxBps > 0) maxBps.coerceAtMost(ceilingBps) else ceilingBps
        // The result is at least 1 even when the ceiling is zero or negative, so coerceIn(1, max)
        // never gets an empty range, which would throw.
        return configuredMax.coerceAtLeast(1)
    }

    fun effectiveMinBps(minBps: Int, maxBps: Int, ceilingBps: Int): Int {
        val max = effectiveMaxBps(maxBps, ceilingBps)
        // A min above the effective max is pulled down to that max.
        return minBps.coerceIn(1, max)
    }

    fun clamp(adaptedBps: Int, minBps: Int, maxBps: Int, ceilingBps: Int): Int {
        val minimum = effectiveMinBps(minBps, maxBps, ceilingBps)
        val maximum = effectiveMaxBps(maxBps, ceilingBps)
        return adaptedBps.coerceIn(minimum, maximum)
    }

    /**
     * True when [targetBps] is a positive rate strictly below the effective max, i.e. the adaptive
     * bitrate has backed the rate off below the configured ceiling/max. 0 or anything at or above
     * the effective max counts as not limited.
     */
    fun isNetworkLimited(targetBps: Int, maxBps: Int, ceilingBps: Int): Boolean =
        targetBps in 1..<effectiveMaxBps(maxBps, ceilingBps)
}
