/*
 * Coordinates up to two camera feeds, each driven by its own SingleCameraController, and
 * serializes every state change onto one dedicated handler thread. Public calls record which
 * camera each slot should show and post the work to that thread. reconcile then compares the
 * wanted camera ids with the open ones, releases any feed whose camera no longer matches, and
 * opens the wanted cameras only once no release is pending. Each release completion posts back and
 * reruns reconcile, so switching cameras always happens as close, then reopen. shutdown sets a
 * volatile flag that makes later calls return early, then shuts down both feeds and quits the
 * thread.
 */
package com.meldenor.stream.core.camera

import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraManager
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Size
import android.view.Surface
import java.util.concurrent.Executor
import javax.inject.Inject
import javax.inject.Provider

class DualCameraController @Inject constructor(
    private val cameraManager: CameraManager,
    private val controllerProvider: Provider<SingleCameraController>,
) {
    /**
     * Apart from terminated, the fields below are read and written only inside runnables posted to
     * this handler, including reconcile and release completions, so they need no locking.
     */
    private val coordThread = HandlerThread("dual-coord").apply { start() }
    private val coord = Handler(coordThread.looper)

    /**
     * shutdown writes this on the caller's thread, while public methods and queued runnables read
     * it, so the write must be visible across threads.
     */
    @Volatile
    private var terminated = false

    /**
     * Feeds are created on first use and kept for reuse across camera switches and release;
     * nothing sets them back to null.
     */
    private var feedA: SingleCameraController? = null
    private var feedB: SingleCameraController? = null
    private var videoStabilization: Boolean = false
    /**
     * The current stabilization flag is applied to a newly created controller, so a feed created
     * after setVideoStabilization still matches it.
     */
    private fun ensureFeedA(): SingleCameraController =
        feedA ?: controllerProvider.get().also {
            it.setVideoStabilization(videoStabilization)
            feedA = it
        }
    private fun ensureFeedB(): SingleCameraController =
        feedB ?: controllerProvider.get().also {
            it.setVideoStabilization(videoStabilization)
            feedB = it
        }

    /**
     * Holds the camera id most recently passed to open, recorded as soon as open is requested. It
     * is cleared when a release completes, or when an error arrives for that same id.
     */
    private var currentA: String? = null
    private var currentB: String? = null

    /**
     * Holds the target each slot should converge to; null means the slot should end up closed.
     */
    private var desiredA: FeedTarget? = null
    private var desiredB: FeedTarget? = null

    /**
     * Stays true while a release is in flight. It prevents a second release of the same slot and
     * holds back opens on both slots.
     */
    private var closingA = false
    private var closingB = false

    /**
     * The flag is stored as well, so feeds created later get the same setting.
     */
    fun setVideoStabilization(enabled: Boolean) {
        if (terminated) return
        coord.post {
            videoStabilization = enabled
            feedA?.setVideoStabilization(enabled)
            feedB?.setVideoStabilization(enabled)
        }
    }

    /**
     * Torch state is not stored, so it reaches only the feeds that exist when this runs.
     */
    fun setTorch(on: Boolean) {
        if (terminated) return
        coord.post {
            feedA?.setTorch(on)
            feedB?.setTorch(on)
        }
    }

    /**
     * Only slot A gets a target, and no size cap or chosen size is given. Clearing desiredB makes
     * reconcile release any feed open in slot B.
     */
    fun openSingle(
        cameraId: String,
        surfaceA: Surface,
        setBufferSizeA: (w: Int, h: Int) -> Unit,
        onConfigA: (Size) -> Unit,
        onError: (msg: String) -> Unit,
    ) {
        if (terminated) return
        coord.post {
            // The flag is checked again because shutdown can run after this post was queued but
            // before it executes.
            if (terminated) return@post
            desiredA = FeedTarget(cameraId, surfaceA, setBufferSizeA, onConfigA, onError, null, null)
            desiredB = null
            reconcile()
        }
    }

    fun openDual(
        cameraIdA: String,
        surfaceA: Surface,
        setBufferSizeA: (w: Int, h: Int) -> Unit,
        onConfigA: (Size) -> Unit,
        onErrorA: (msg: String) -> Unit,
        cameraIdB: String,
        surfaceB: Surface,
        setBufferSizeB: (w: Int, h: Int) -> Unit,
        onConfigB: (Size) -> Unit,
        onErrorB: (msg: String) -> Unit,
    ) {
        if (terminated) return
        coord.post {
            if (terminated) return@post
            // Both sizes are chosen under the 1280x720 cap so that the concurrency query checks
            // the sizes that will actually be opened.
            val maxSize = CONCURRENT_MAX_SIZE
            val chosenA = PreviewSizeChooser.choose(cameraManager, cameraIdA, maxSize)
            val chosenB = PreviewSizeChooser.choose(cameraManager, cameraIdB, maxSize)

            // When the pair is rejected, only onErrorA is called and both targets stay as they
            // were, so any feeds already open keep running.
            if (!isConcurrentSupported(cameraIdA, chosenA, cameraIdB, chosenB)) {
                onErrorA("This camera pair can't run together at the required settings")
                return@post
            }
            desiredA = FeedTarget(cameraIdA, surfaceA, setBufferSizeA, onConfigA, onErrorA, maxSize, chosenA)
            desiredB = FeedTarget(cameraIdB, surfaceB, setBufferSizeB, onConfigB, onErrorB, maxSize, chosenB)
            reconcile()
        }
    }

    /**
     * Example: slot A shows "0" and openDual asks for "1". closingA becomes true and nothing
     * opens; when the release completes, currentA becomes null and the rerun opens "1".
     */
    private fun reconcile() {
        if (terminated) return
        val wantA = desiredA
        val wantB = desiredB

        val ca = currentA
        // A release happens whenever the slot holds a camera other than the wanted one, including
        // when nothing is wanted.
        if (ca != null && ca != wantA?.cameraId && !closingA) {
            closingA = true
            ensureFeedA().release {
                coord.post {
                    closingA = false
                    currentA = null
                    reconcile()
                }
            }
        }
        val cb = currentB
        if (cb != null && cb != wantB?.cameraId && !closingB) {
            closingB = true
            feedB?.release {
                coord.post {
                    closingB = false
                    currentB = null
                    reconcile()
                }
            }
        }

        // Neither slot opens until both pending releases finish, so a new camera is never
        // requested while an old one is still being closed.
        if (closingA || closingB) return

        // Open runs on every pass that has a target, even when currentA already equals the wanted
        // id.
        if (wantA != null) {
            ensureFeedA().open(
                wantA.cameraId,
                wantA.surface,
                { size ->
                    wantA.setBufferSize(size.width, size.height)
                    wantA.onConfig(size)
                },
                { msg ->
                    coord.post { if (currentA == wantA.cameraId) currentA = null }
                    wantA.onError(msg)
                },
                wantA.maxSize,
                wantA.chosenSize,
            )
            currentA = wantA.cameraId
        }
        if (wantB != null) {
            ensureFeedB().open(
                wantB.cameraId,
                wantB.surface,
                { size ->
                    wantB.setBufferSize(size.width, size.height)
                    wantB.onConfig(size)
                },
                { msg ->
                    coord.post { if (currentB == wantB.cameraId) currentB = null }
                    wantB.onError(msg)
                },
                wantB.maxSize,
                wantB.chosenSize,
            )
            currentB = wantB.cameraId
        }
    }

    private fun isConcurrentSupported(
        camA: String,
        sizeA: Size,
        camB: String,
        sizeB: Size,
    ): Boolean {
        // One validation configuration per camera is passed to the camera manager. If the query
        // throws, the result is true, so the pair goes on to open.
        return try {
            val configsByCameraId = mapOf(
                camA to validationConfig(sizeA),
                camB to validationConfig(sizeB),
            )
            cameraManager.isConcurrentSessionConfigurationSupported(configsByCameraId)
        } catch (e: Exception) {
            Log.w(DIAG_TAG, "isConcurrentSessionConfigurationSupported query failed for $camA+$camB", e)
            true
        }
    }

    /**
     * A session configuration with a single SurfaceTexture output at the given size, used only for
     * the support query; its executor and callback do nothing because no session is created from
     * it.
     */
    private fun validationConfig(size: Size): SessionConfiguration =
        SessionConfiguration(
            SessionConfiguration.SESSION_REGULAR,
            listOf(OutputConfiguration(size, SurfaceTexture::class.java)),
            NOOP_EXECUTOR,
            NOOP_SESSION_CALLBACK,
        )

    /**
     * Clearing both targets makes reconcile release every open feed while keeping the feed objects
     * for later use.
     */
    fun release() {
        if (terminated) return
        coord.post {
            desiredA = null
            desiredB = null
            reconcile()
        }
    }

    /**
     * The flag is set at once on the caller's thread. The shutdown block runs after any tasks
     * already queued, and quitSafely stops the thread after the messages that are already due.
     */
    fun shutdown() {
        if (terminated) return
        terminated = true
        coord.post {
            feedA?.shutdown()
            feedB?.shutdown()
            coordThread.quitSafely()
        }
    }

    /**
     * A snapshot of what one slot should show. maxSize and chosenSize are null when it comes from
     * openSingle.
     */
    private class FeedTarget(
        val cameraId: String,
        val surface: Surface,
        val setBufferSize: (Int, Int) -> Unit,
        val onConfig: (Size) -> Unit,
        val onError: (String) -> Unit,
        val maxSize: Size?,
        val chosenSize: Size?,
    )

    private companion object {
        @Deprecated("diagnostic logging; replaced by error return values")
        const val DIAG_TAG = "MeldeNorDiag"

        // Size cap for each feed when two cameras run concurrently; pairs that can't run
        // together at the sizes chosen under this cap are rejected before opening.
        val CONCURRENT_MAX_SIZE = Size(1280, 720)
        val NOOP_EXECUTOR = Executor { /* runnables are never executed */ }
        val NOOP_SESSION_CALLBACK = object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(session: CameraCaptureSession) {}

            override fun onConfigureFailed(session: CameraCaptureSession) {}
        }
    }
}
