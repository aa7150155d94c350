package com.meldenor.stream.core.streaming

/**
 * SRTLA sender flow-control window defaults, in raw window units.
 */
object SrtlaWindow {
    /**
     * Scaled by MULT, DEF is 20_000_000 and MAX 60_000_000.
     */
    const val DEF = 20_000
    const val MAX = 60_000
    const val INCR = 30
    /** Multiplier between the window units and their scaled form. */
    const val MULT = 1000
}
