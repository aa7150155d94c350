/*
 * Checks that settings made through CompositorPreviewView and CompositorEngine reach the engine's
 * DualCameraGLRenderer. The renderer is read through reflection from the engine's private renderer
 * field. Calls are applied off the test thread, so each test polls with waitUntil, which also runs
 * the main looper where listeners fire. The engine is released after every test.
 */
package com.meldenor.stream.core.gl

import android.app.Application
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.Surface
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CompositorEngineTest {
    private val engine = CompositorEngine()
    private val view = CompositorPreviewView(ApplicationProvider.getApplicationContext(), engine)
    /**
     * Reflection on the field name "renderer" ties these tests to that private field.
     */
    private val renderer = ReflectionHelpers.getField<DualCameraGLRenderer>(engine, "renderer")

    @After
    fun release() = engine.release()

    /** GL work runs on the engine's thread and listeners on the main looper: run both until [done]. */
    private fun waitUntil(done: () -> Boolean) {
        // Gives up after 5 seconds. The final assertTrue then fails the test rather than returning
        // quietly.
        val deadline = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < deadline) {
            // Runs callbacks posted to the main looper, such as the surfaces-ready listener, which
            // would otherwise never fire under Robolectric.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(done())
    }

    @Test
    fun layoutGradeTransitionAndPrivacyReachTheRenderer() {
        val border = BorderRenderStyle(mode = BorderMode.GRADIENT, gradientStops = 3)
        val lut = LutPreset.WARM.build()?.pack()
        val spec = TransitionSpec(TransitionType.WIPE, newDual = true, oldDual = false, oldMainSlot = 0, false, false)
        view.setDualMode(true)
        view.setMainFeed(1)
        view.setInsetCorner(InsetCorner.TOP_LEFT)
        view.setInsetShape(InsetShape.CIRCLE)
        view.setInsetMargins(12, 34)
        view.setBorderStyle(border)
        view.setFillLight(true)
        view.setLut(lut)
        view.setLutIntensity(0.5f)
        engine.setPrivacyText("Back soon")
        engine.setPrivacyActive(true)
        view.beginTransition(spec)
        // Only the transition, the last call made, is waited on. The checks below rely on the
        // earlier settings having been applied by the time it shows.
        waitUntil { renderer.transition == spec }
        assertTrue(renderer.dualMode)
        assertEquals(1, renderer.mainFeed)
        assertEquals(InsetCorner.TOP_LEFT, renderer.insetCorner)
        assertEquals(InsetShape.CIRCLE, renderer.insetShape)
        assertEquals(12 to 34, renderer.insetMargins)
        assertEquals(border, renderer.borderStyle)
        assertTrue(renderer.fillLight)
        // assertSame: the packed LUT reaches the renderer as the same object.
        assertSame(lut, renderer.lut)
        assertEquals(0.5f, renderer.lutIntensity)
        assertTrue(renderer.privacyActive)
        assertEquals("Back soon", renderer.privacyText)
    }

    @Test
    fun feedSurfacesAndTheEncoderTargetGoThroughTheEngine() {
        val ready = mutableListOf<PreviewSurface>()
        // The listener receives two preview surfaces, one call adding both to ready.
        view.setOnSurfacesReady { a, b -> ready += listOf(a, b) }
        waitUntil { ready.size == 2 }
        assertTrue(ready.all { it.surface.isValid })

        val encoder = Surface(SurfaceTexture(false))
        view.setEncoderTarget(encoder, 1280, 720)
        waitUntil { renderer.encoderTarget != null }
        assertEquals(Triple(encoder, 1280, 720), renderer.encoderTarget)
        // This call waits for itself to finish, so the target is already null here without
        // polling. It also leaves stopTeeRequested set.
        assertTrue(engine.clearEncoderTargetAndWait())
        assertNull(renderer.encoderTarget)
        assertTrue(renderer.stopTeeRequested)
    }

    @Test
    fun drawnPreviewFrameFollowsTheBoundPreview() {
        view.setOnSurfacesReady { _, _ -> }
        // The configured output is landscape (1920×1080) while the preview is portrait
        // (1080×1920). The frame must report the bound preview's size, and there is no frame
        // before setPreview or after clearPreview.
        engine.setConfiguredOutputSize(1920, 1080)
        assertNull(view.drawnPreviewFrame())
        engine.setPreview(Surface(SurfaceTexture(false)), 1080, 1920)
        waitUntil { view.drawnPreviewFrame() != null }
        val frame = view.drawnPreviewFrame()!!
        assertEquals(1080 to 1920, frame.surfaceWidth to frame.surfaceHeight)
        engine.clearPreview()
        waitUntil { view.drawnPreviewFrame() == null }
    }
}
