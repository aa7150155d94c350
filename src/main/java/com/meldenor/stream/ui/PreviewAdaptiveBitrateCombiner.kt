/*
 * Packs three values into a Triple; as a suspend (Boolean, Int, Int) function it can serve as a
 * three-way combine transform.
 */
package com.meldenor.stream.ui

internal class PreviewAdaptiveBitrateCombiner : suspend (Boolean, Int, Int) -> Triple<Boolean, Int, Int> {
    override suspend fun invoke(
        on: Boolean,
        lo: Int,
        hi: Int,
    ): Triple<Boolean, Int, Int> = Triple(on, lo, hi)
}
