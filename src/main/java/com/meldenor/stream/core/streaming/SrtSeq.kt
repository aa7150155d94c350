package com.meldenor.stream.core.streaming

/**
 * SRT sequence numbers are 31-bit unsigned values that wrap from 0x7FFFFFFF
 * back to 0, so plain `>` / `<` on these Ints is wrong across the wrap
 * boundary. These helpers compare them in sequence space instead.
 */
object SrtSeq {
    const val MASK = 0x7FFFFFFF

    /** Forward distance from [a] to [b] in sequence space, 0..0x7FFFFFFF. */
    fun forwardDistance(a: Int, b: Int): Int = (b - a) and MASK

    /** True if [a] is strictly earlier than [b] in sequence space (handles wrap). */
    fun lt(a: Int, b: Int): Boolean {
        val d = forwardDistance(a, b)
        // Later means a forward distance under half the space, and 0 means equal. Example:
        // a=0x7FFFFFFF, b=0 gives d=1, so lt is true.
        return d in 1..0x3FFFFFFF
    }

    /** True if [a] is equal to or earlier than [b] in sequence space. */
    fun le(a: Int, b: Int): Boolean = a == b || lt(a, b)
}
