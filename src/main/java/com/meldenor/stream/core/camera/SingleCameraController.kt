package com.meldenor.stream.core.camera

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Size
import android.view.Surface
import java.util.concurrent.Executor
import javax.inject.Inject

/**
 * Drives one camera2 device: opens it onto a preview [Surface], keeps one repeating request
 * running with the torch and video stabilisation asked for, and closes it again. All camera
 * work runs on this controller's own thread.
 */
class SingleCameraController @Inject constructor(
    private val cameraManager: CameraManager,
) {
    /**
     * The thread starts with the controller and lives until shutdown quits it.
     */
    private val thread = HandlerThread("camera-feed").apply { start() }
    private val handler = Handler(thread.looper)
    /**
     * Session callbacks go through this executor to the same handler, so all state below is only
     * touched on the camera thread.
     */
    private val executor = Executor { handler.post(it) }

    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var request: CaptureRequest.Builder? = null
    /** Device being closed by [release] and what to run once it is. */
    private var closing: Pair<CameraDevice, () -> Unit>? = null
    /** Bumped by each open and release, so callbacks of a superseded open are dropped. */
    private var token = 0
    /** Told when the open device disconnects or fails: the caller of the latest [open]. */
    private var deviceError: (String) -> Unit = {}
    private var torch = false
    private var stabilization = false

    fun setTorch(on: Boolean) {
        // Posted so the field is written on the camera thread. With no session yet, applyRequest
        // returns and the value is applied once the session is configured.
        handler.post {
            torch = on
            applyRequest()
        }
    }

    fun setVideoStabilization(enabled: Boolean) {
        handler.post {
            stabilization = enabled
            applyRequest()
        }
    }

    /**
     * Opens [cameraId] (or reuses it when it is already open) onto [surface] at [chosenSize],
     * or at the size [PreviewSizeChooser] picks under [maxSize].
     */
    fun open(
        cameraId: String,
        surface: Surface,
        onConfigured: (Size) -> Unit,
        onError: (String) -> Unit,
        maxSize: Size?,
        chosenSize: Size?,
    ) {
        handler.post {
            // This open's generation: any callback whose mine no longer equals token belongs to a
            // superseded open or a release, and is dropped.
            val mine = ++token
            deviceError = onError
            // The previous session is dropped first, so applyRequest never targets a session for
            // another surface.
            closeSession()
            val size = chosenSize ?: PreviewSizeChooser.choose(cameraManager, cameraId, maxSize)
            val current = device
            // The same camera is already open, so only a new session onto the new surface is
            // needed.
            if (current != null && current.id == cameraId) {
                startSession(current, surface, size, mine, onConfigured, onError)
                return@post
            }
            current?.close()
            device = null
            try {
                cameraManager.openCamera(cameraId, object : CameraDevice.StateCallback() {
                    override fun onOpened(camera: CameraDevice) {
                        // A later open or a release took over while this one was opening, so the
                        // device is closed unused.
                        if (mine != token) {
                            camera.close()
                            return
                        }
                        device = camera
                        startSession(camera, surface, size, mine, onConfigured, onError)
                    }

                    // Reports through deviceError, not onError, so the caller of the latest open
                    // is told, even on a reused device.
                    override fun onDisconnected(camera: CameraDevice) =
                        fail(camera, mine, "Camera $cameraId disconnected", deviceError)

                    override fun onError(camera: CameraDevice, error: Int) =
                        fail(camera, mine, "Camera $cameraId failed (error $error)", deviceError)

                    // Completes release's onDone only for the device that release is closing.
                    override fun onClosed(camera: CameraDevice) {
                        val done = closing?.takeIf { it.first === camera } ?: return
                        closing = null
                        done.second()
                    }
                }, handler)
            } catch (e: Exception) {
                // openCamera can throw, for example SecurityException or CameraAccessException;
                // that is reported to this call's caller.
                onError("Camera $cameraId could not be opened: ${e.message}")
            }
        }
    }

    private fun fail(camera: CameraDevice, mine: Int, msg: String, onError: (String) -> Unit) {
        camera.close()
        // A device reused by a later open is still that open's: tell its caller.
        val current = device === camera
        if (current) {
            device = null
            session = null
            request = null
        }
        // Reported when this is still the latest open, or when the device in use just died.
        if (mine == token || current) onError(msg)
    }

    private fun startSession(
        camera: CameraDevice,
        surface: Surface,
        size: Size,
        mine: Int,
        onConfigured: (Size) -> Unit,
        onError: (String) -> Unit,
    ) {
        // Reported first: the caller sizes the surface's buffers, which sets the stream size.
        onConfigured(size)
        try {
            val builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply { addTarget(surface) }
            val callback = object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(s: CameraCaptureSession) {
                    // A session configured after a newer open or a release is closed unused.
                    if (mine != token) {
                        s.close()
                        return
                    }
                    session = s
                    request = builder
                    applyRequest()
                }

                override fun onConfigureFailed(s: CameraCaptureSession) {
                    // A failure from a superseded open is ignored.
                    if (mine == token) onError("Camera ${camera.id} can't run at ${size.width}x${size.height}")
                }
            }
            camera.createCaptureSession(
                SessionConfiguration(
                    SessionConfiguration.SESSION_REGULAR,
                    listOf(OutputConfiguration(surface)),
                    executor,
                    callback,
                ),
            )
        } catch (e: Exception) {
            onError("Camera ${camera.id} session failed: ${e.message}")
        }
    }

    /** (Re)starts the repeating request with the current torch and stabilisation. */
    private fun applyRequest() {
        // No-op until a session is configured; torch and stabilisation wait in their fields until
        // then.
        val s = session ?: return
        val builder = request ?: return
        builder.set(
            CaptureRequest.FLASH_MODE,
            if (torch) CaptureRequest.FLASH_MODE_TORCH else CaptureRequest.FLASH_MODE_OFF,
        )
        builder.set(
            CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
            if (stabilization) {
                CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON
            } else {
                CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF
            },
        )
        try {
            // Replaces the previous repeating request with one built from the current settings.
            s.setRepeatingRequest(builder.build(), null, handler)
        } catch (e: Exception) {
            Log.w(TAG, "repeating request failed", e)
        }
    }

    private fun closeSession() {
        session?.close()
        session = null
        request = null
    }

    /** Closes the camera; [onDone] runs once the device has closed (at once if none is open). */
    fun release(onDone: () -> Unit) {
        handler.post {
            // Drops callbacks of any open still in progress.
            token++
            closeSession()
            // No device is open, so onDone runs at once.
            val camera = device ?: return@post onDone()
            device = null
            // onDone runs from that device's onClosed callback.
            closing = camera to onDone
            camera.close()
        }
    }

    /** Closes the camera and ends the controller's thread. */
    fun shutdown() {
        handler.post {
            token++
            closeSession()
            device?.close()
            device = null
            // Messages already queued still run. Posts made after the looper quits are dropped, so
            // later calls do nothing.
            thread.quitSafely()
        }
    }

    private companion object {
        const val TAG = "MeldeNorStream"
    }
}
