package com.meldenor.stream.core.gl

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CompositorMathsTest {

    /** Texel (r, g, b) of a packed cube, as unsigned RGB bytes. */
    private fun PackedLut.texel(r: Int, g: Int, b: Int): List<Int> =
        (0..2).map { pixels.get(((b * size + g) * size + r) * 4 + it).toInt() and 0xFF }

    @Test
    fun lutPresetsComputeTheirCubes() {
        assertNull(LutPreset.NONE.build())
        val warm = LutPreset.WARM.build()!!.pack()
        // A cube of side n holds n³ texels of 4 bytes each.
        assertEquals(warm.size * warm.size * warm.size * 4, warm.pixels.remaining())
        val mid = warm.size / 2
        val (r, g, b) = warm.texel(mid, mid, mid)
        assertTrue("warm grey leans red: $r $g $b", r > g && g > b)
        // Mono keeps only luma: pure red becomes an even grey, white stays white.
        val mono = LutPreset.MONO.build()!!.pack()
        assertEquals(listOf(54, 54, 54), mono.texel(mono.size - 1, 0, 0))
        assertEquals(listOf(255, 255, 255), mono.texel(mono.size - 1, mono.size - 1, mono.size - 1))
    }

    @Test
    fun transitionParamsFollowEachFlavour() {
        // Dip to black passes the gate halfway, while a wipe starts in on the new scene from the
        // outset.
        assertEquals(0.5f, transitionGate(TransitionType.DIP_TO_BLACK))
        assertEquals(0f, transitionGate(TransitionType.WIPE))
        // Dip to black: the matte rises over the old scene, then falls with the old scene gone.
        assertEquals(TransitionParams(1f, 0.5f, 1f, 1f), transitionParams(TransitionType.DIP_TO_BLACK, 0.25f))
        assertEquals(TransitionParams(0f, 0.5f, 1f, 1f), transitionParams(TransitionType.DIP_TO_BLACK, 0.75f))
        // Crossfade at 0.25 gives 0.75 in the first field, one minus the progress.
        assertEquals(TransitionParams(0.75f, 0f, 1f, 1f), transitionParams(TransitionType.CROSSFADE, 0.25f))
        // A wipe at 0.25 puts 0.75 in the last field instead.
        assertEquals(TransitionParams(1f, 0f, 1f, 0.75f), transitionParams(TransitionType.WIPE, 0.25f))
        // Progress is clamped: past the end the zoom holds its full bump.
        assertEquals(TransitionParams(0f, 0f, 1f + ZOOM_MAX_EXTRA_SCALE, 1f), transitionParams(TransitionType.ZOOM, 2f))
    }

    @Test
    fun transitionProgressRunsUpToTheGateThenOnFromTheReadyMark() {
        // Before the ready mark: up to the gate over outMs, and no further.
        assertEquals(0.25f, transitionProgress(0.5f, 100, null, 200, 100))
        assertEquals(0.5f, transitionProgress(0.5f, 900, null, 200, 100))
        // With outMs of 0 the gate is reached at once, with no division by zero.
        assertEquals(0.5f, transitionProgress(0.5f, 0, null, 0, 100))
        // Ready, but the old-scene phase has not run out: still the pre-gate value.
        assertEquals(0.375f, transitionProgress(0.5f, 150, 10, 200, 100))
        // Past both: from the gate on over inMs, timed from the later of the two.
        assertEquals(0.75f, transitionProgress(0.5f, 250, 80, 200, 100))
        // A gate of 0 gives 50 ms into inMs = 100, so 0.5.
        assertEquals(0.5f, transitionProgress(0f, 250, 50, 200, 100))
        // An inMs of 0 jumps straight to the end.
        assertEquals(1f, transitionProgress(0.5f, 250, 80, 200, 0))
    }
}
