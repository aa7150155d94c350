package com.meldenor.stream.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.layer.GraphicsLayer
import com.meldenor.stream.core.gl.CompositorPreviewView
import com.meldenor.stream.overlay.ScreenCapture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Capture routine launched from PreviewScreen: counts down, grabs the preview frame and
// the overlay layer, composites them and saves the result to the gallery.
internal class CountdownCaptureTask(
    private val previewView: CompositorPreviewView,
    private val context: Context,
    private val captureCountdown: MutableIntState,
    private val privacyActive: State<Boolean>,
    private val lastToast: MutableState<Toast?>,
    private val recordOverlayLayer: MutableState<Boolean>,
    private val overlayLayer: GraphicsLayer,
    private val capturing: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Visible 3-2-1 countdown, then a short pause.
            captureCountdown.intValue = 3
            // The state shows 3, 2, 1 and then 0, one second per step.
            repeat(3) {
                delay(1000L)
                captureCountdown.intValue = captureCountdown.intValue - 1
            }
            delay(90L)
            // Re-check privacy after the countdown and pause.
            if (privacyActive.value) {
                showToast(context, lastToast, "Paused for privacy — resume to capture")
                // The finally block still clears capturing and the countdown on this early return.
                return
            }
            // Turn on recording of the overlay layer.
            recordOverlayLayer.value = true
            // Waits 64 ms after switching recording on before reading the layer.
            delay(64L)
            // Re-check privacy after the overlay-layer settle too.
            if (privacyActive.value) {
                recordOverlayLayer.value = false
                showToast(context, lastToast, "Paused for privacy — resume to capture")
                return
            }
            val frame = ScreenCapture.captureSurfaceView(previewView)
            // A failed overlay read gives null, and the frame is then saved without an overlay.
            val overlayBmp = runCatching { overlayLayer.toImageBitmap().asAndroidBitmap() }.getOrNull()
            // Frame and overlay are captured; the layer no longer needs recording.
            recordOverlayLayer.value = false
            val composite =
                runCatching {
                    when {
                        frame == null -> null
                        overlayBmp != null -> ScreenCapture.composite(frame, overlayBmp)
                        else -> frame
                    }
                }.getOrNull()
            // Avoid double-recycle when composite fell back to frame/overlayBmp.
            if (composite !== frame) frame?.recycle()
            if (composite !== overlayBmp) overlayBmp?.recycle()
            val ok =
                composite != null &&
                    ScreenCapture.saveToGallery(context, composite, "meldenor_${System.currentTimeMillis()}")
            // By now composite is the only bitmap left unrecycled; it may be the frame itself.
            composite?.recycle()
            showToast(context, lastToast, if (ok) "Marketing shot saved to gallery" else "Capture failed")
        } finally {
            // Runs on every exit, including the privacy returns, so taps work again afterwards.
            capturing.value = false
            captureCountdown.intValue = 0
            // Make sure the overlay layer is never left recording (also on cancellation or an exception).
            recordOverlayLayer.value = false
        }
    }
}
