package com.meldenor.stream.overlay

/** Suspend predicate that lets through only positive levels. */
internal class BarPeakHoldPositiveFilter : suspend (Float) -> Boolean {
    /**
     * Zero, negative levels and NaN all fail this check.
     */
    override suspend fun invoke(level: Float): Boolean = level > 0f
}
