/*
 * Tests ScreenCapture under Robolectric. cropPlan compares the drawn preview frame seen before and
 * after a capture with the captured size and decides between cropping, using the whole image, or
 * neither. cropToAndRecycle cuts the planned rect and recycles the source only when the cut
 * succeeds.
 */
package com.meldenor.stream.overlay

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import com.meldenor.stream.core.gl.DrawnPreviewFrame
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ScreenCaptureTest {
    /**
     * A 1080×2400 surface whose content is the 1080×608 band starting at y 896, as the planned
     * rect below confirms.
     */
    private val letterboxed = DrawnPreviewFrame(1080, 2400, 0, 896, 1080, 608)

    @Test
    fun cropPlanCutsTheBarsOnlyFromAFrameThatHeldStill() {
        // The frame is equal before and after, so it held still and its content rect is used.
        val plan = ScreenCapture.cropPlan(letterboxed, letterboxed.copy(), 1080, 2400)
        assertFalse(plan.okWithoutCrop)
        assertArrayEquals(intArrayOf(0, 896, 1080, 608), plan.rect)

        val full = DrawnPreviewFrame(1920, 1080, 0, 0, 1920, 1080)
        // The content fills the whole surface, so no crop is needed and no rect is given.
        val whole = ScreenCapture.cropPlan(full, full, 1920, 1080)
        assertTrue(whole.okWithoutCrop)
        assertNull(whole.rect)

        // The frame changed during the copy, is unknown, or belongs to a surface of another size.
        for ((before, after, w) in listOf(
            Triple(letterboxed, letterboxed.copy(top = 0), 1080),
            Triple(null, letterboxed, 1080),
            Triple(letterboxed, letterboxed, 720),
        )) {
            val plan2 = ScreenCapture.cropPlan(before, after, w, 2400)
            assertFalse(plan2.okWithoutCrop)
            assertNull(plan2.rect)
        }
    }

    @Test
    fun cropKeepsThePlannedRectAndFallsBackToTheSourceOnABadOne() = runBlocking {
        val source = Bitmap.createBitmap(1080, 2400, Bitmap.Config.ARGB_8888)
        source.setPixel(5, 900, Color.RED)
        // The rect is x, y, width, height, so the pixel at (5, 900) lands at (5, 900 − 896) = (5,
        // 4).
        val cropped = ScreenCapture.cropToAndRecycle(source, intArrayOf(0, 896, 1080, 608))
        assertTrue(cropped.ok)
        assertEquals(1080 to 608, cropped.bitmap.width to cropped.bitmap.height)
        assertEquals(Color.RED, cropped.bitmap.getPixel(5, 4))
        assertTrue(source.isRecycled)

        val other = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        // 50 + 100 exceeds the 100-pixel bitmap, so the cut fails. The same bitmap comes back
        // unrecycled.
        val outOfBounds = ScreenCapture.cropToAndRecycle(other, intArrayOf(50, 50, 100, 100))
        assertFalse(outOfBounds.success)
        assertSame(other, outOfBounds.bitmap)
        assertFalse(other.isRecycled)
    }
}
