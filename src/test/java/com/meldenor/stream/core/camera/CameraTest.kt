/*
 * Exercises the camera layer against StubCameras installed into Robolectric's CameraManager. It
 * covers enumeration of characteristics, DualCameraController opening one and then two
 * SingleCameraController feeds and switching between them, reopening, error reporting and preview
 * size choice. Each feed's buffer-size and configured callbacks push strings into one shared
 * blocking queue. The tests read that queue in order with next(), which waits up to 5 s and
 * returns "timeout" instead of blocking forever. Camera state that has no accessor is read through
 * reflection on the fields device and request.
 */
package com.meldenor.stream.core.camera

import android.app.Application
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.util.Size
import android.util.SizeF
import androidx.test.core.app.ApplicationProvider
import com.meldenor.stream.core.common.ConcurrentCameraCombination
import com.meldenor.stream.core.common.LensFacing
import com.meldenor.stream.core.gl.PreviewSurface
import com.meldenor.stubs.StubCameras
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.inject.Provider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CameraTest {
    private lateinit var manager: CameraManager
    /**
     * Filled from camera callback threads and drained on the test thread; LinkedBlockingQueue
     * makes the handoff between those threads thread-safe.
     */
    private val events = LinkedBlockingQueue<String>()

    @Before
    fun addCameras() {
        // Returns the manager the stubs were installed into, fresh for each test.
        manager = StubCameras.install(ApplicationProvider.getApplicationContext())
    }

    @Test
    fun repositoryEnumeratesTheCameras() {
        // Only camera 0 gets a 4 mm focal length and a 6.4×4.8 mm sensor. With the 4.8 mm side,
        // 2·atan(4.8 / (2·4)) ≈ 61.9°, asserted as 62, while camera 1 has no such values and gets
        // null.
        shadowOf(manager.getCameraCharacteristics("0")).apply {
            set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(4f))
            set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, SizeF(6.4f, 4.8f))
        }
        val cameras = CameraRepositoryImpl(manager).enumerateCameras().sortedBy { it.id }
        assertEquals(listOf(LensFacing.BACK, LensFacing.FRONT), cameras.map { it.lensFacing })
        assertEquals(listOf(90, 270), cameras.map { it.sensorOrientation })
        assertEquals(listOf(true, false), cameras.map { it.videoStabilizationSupported })
        assertEquals(listOf(true, false), cameras.map { it.flashAvailable })
        // Sensor at 90°: the picture's width is the sensor's 4.8 mm side.
        assertEquals(listOf(62, null), cameras.map { it.horizontalFovDegrees })
        // The two stub cameras are reported as one concurrent pair.
        assertEquals(
            listOf(ConcurrentCameraCombination(listOf("0", "1"))),
            CameraRepositoryImpl(manager).getConcurrentCameraCombinations(),
        )
    }

    /**
     * Wraps a PreviewSurface on texture 0 and returns its Surface plus two callbacks. The first
     * applies the buffer size and logs it; the second logs the configured size, both under the
     * given tag.
     */
    private fun feedSurface(tag: String) = PreviewSurface(0, SurfaceTexture(false)).let { s ->
        Triple(
            s.surface,
            { w: Int, h: Int -> s.setBufferSize(w, h); events.add("$tag buffer ${w}x$h"); Unit },
            { size: Size -> events.add("$tag configured ${size.width}x${size.height}"); Unit },
        )
    }

    private fun next(): String = events.poll(5, TimeUnit.SECONDS) ?: "timeout"

    @Test
    fun controllerOpensOneCameraThenAPairThenSwitches() {
        // Records every SingleCameraController the provider creates, so the test can count the
        // feeds and reach their fields.
        val feeds = mutableListOf<SingleCameraController>()
        val dual = DualCameraController(manager, Provider { SingleCameraController(manager).also { feeds += it } })
        val (surfaceA, bufferA, configA) = feedSurface("A")
        val (surfaceB, bufferB, configB) = feedSurface("B")
        val error = { msg: String -> events.add("error $msg"); Unit }

        dual.openSingle("0", surfaceA, bufferA, configA, error)
        // A single feed sets its buffer size first and then reports itself configured.
        assertEquals("A buffer 1280x720", next())
        assertEquals("A configured 1280x720", next())

        // The two feeds report independently, so the four events are compared as a set and not in
        // order.
        dual.openDual("0", surfaceA, bufferA, configA, error, "1", surfaceB, bufferB, configB, error)
        assertEquals(
            setOf("A buffer 1280x720", "A configured 1280x720", "B buffer 1280x720", "B configured 1280x720"),
            setOf(next(), next(), next(), next()),
        )

        // Feed A moves to camera 1: both feeds close first, then A opens camera 1 alone.
        dual.openSingle("1", surfaceA, bufferA, configA, error)
        assertEquals("A buffer 1280x720", next())
        assertEquals("A configured 1280x720", next())
        // Only two controllers were ever created, so the switch reused them instead of asking the
        // provider again.
        assertEquals(2, feeds.size)

        // feeds[0] is the first controller created, which is now open on camera 1.
        assertEquals("1", ReflectionHelpers.getField<CameraDevice>(feeds[0], "device").id)

        // Torch and stabilisation reach the running request.
        dual.setTorch(true)
        dual.setVideoStabilization(true)
        // Torch and stabilisation settings land asynchronously, so the request builder is polled
        // every 20 ms for up to 5 s until the torch shows.
        var builder: CaptureRequest.Builder? = null
        val deadline = System.currentTimeMillis() + 5000
        while (builder?.get(CaptureRequest.FLASH_MODE) != CaptureRequest.FLASH_MODE_TORCH &&
            System.currentTimeMillis() < deadline
        ) {
            Thread.sleep(20)
            // Re-read on each pass in case the controller has replaced its builder.
            builder = ReflectionHelpers.getField(feeds[0], "request")
        }
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, builder?.get(CaptureRequest.FLASH_MODE))
        assertEquals(
            CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON,
            builder?.get(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE),
        )
        // No further events arrived: the setting changes caused no reconfiguration and no errors.
        assertTrue(events.isEmpty())
        dual.shutdown()
    }

    @Test
    fun aCameraReopenedOntoANewSurfaceReportsItsDisconnectToTheNewCaller() {
        // One controller is reopened on the same camera with a new surface and new callbacks.
        val single = SingleCameraController(manager)
        val (surfaceA, _, configA) = feedSurface("A")
        val (surfaceB, _, configB) = feedSurface("B")
        single.open("0", surfaceA, configA, { events.add("A error") }, null, null)
        assertEquals("A configured 1280x720", next())
        single.open("0", surfaceB, configB, { events.add("B error: $it") }, null, null)
        assertEquals("B configured 1280x720", next())
        // The disconnect must reach B's error handler, with the camera id in the message, and not
        // A's.
        shadowOf(manager).triggerDisconnect()
        assertEquals("B error: Camera 0 disconnected", next())
        single.shutdown()
    }

    @Test
    fun unknownCameraReportsAnError() {
        val single = SingleCameraController(manager)
        val (surface, _, _) = feedSurface("A")
        // The stubs have no camera 9, so open reports through the error callback instead of
        // configuring.
        single.open("9", surface, { events.add("configured") }, { events.add("error") }, null, null)
        assertEquals("error", next())
        single.shutdown()
    }

    @Test
    fun previewSizeChooserPrefersTheLargestSixteenByNineUnderTheCap() {
        val sizes = arrayOf(Size(3840, 2160), Size(1920, 1080), Size(1440, 1080), Size(1280, 720))
        // With no cap, 1920x1080 wins over 3840x2160, so the chooser applies its own limit below
        // 4K.
        assertEquals(Size(1920, 1080), PreviewSizeChooser.choose(sizes, null))
        // A 1280x720 cap admits only sizes up to that size, so 1280x720 is chosen.
        assertEquals(Size(1280, 720), PreviewSizeChooser.choose(sizes, Size(1280, 720)))
        // No 16:9 under the cap: the largest under it; nothing under it: the smallest there is.
        assertEquals(Size(1440, 1080), PreviewSizeChooser.choose(arrayOf(Size(1440, 1080), Size(640, 480)), null))
        // Both sizes exceed the default limit, so the smaller one is returned.
        assertEquals(Size(3840, 2160), PreviewSizeChooser.choose(arrayOf(Size(4000, 3000), Size(3840, 2160)), null))
        // No sizes reported: 1280x720 within the cap.
        assertEquals(Size(960, 540), PreviewSizeChooser.choose(null, Size(960, 540)))
    }
}
