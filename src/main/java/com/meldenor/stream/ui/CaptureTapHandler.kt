/*
 * Turns taps and long-presses on the compositor preview into captures, using shared Compose state
 * as a one-at-a-time lock. Each gesture reads the current preview view and the capturing flag. It
 * declines with a toast when there is no view or privacy is active, and otherwise sets capturing
 * before starting work on captureScope. A tap grabs the surface, asks ScreenCapture for a crop
 * plan, crops if needed, saves to the gallery and toasts the outcome, while a long-press hands the
 * same state to CountdownCaptureTask.
 */
package com.meldenor.stream.ui

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.meldenor.stream.core.gl.CompositorPreviewView
import com.meldenor.stream.overlay.ScreenCapture
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Preview tap gestures: tap saves a snapshot to the gallery, long-press starts the countdown capture.
 * Both are ignored while a capture is already running.
 */
internal class CaptureTapHandler(
    private val captureScope: CoroutineScope,
    private val previewView: MutableState<CompositorPreviewView?>,
    private val capturing: MutableState<Boolean>,
    private val context: Context,
    private val lastToast: MutableState<Toast?>,
    private val privacyActive: State<Boolean>,
    private val captureCountdown: MutableIntState,
    private val recordOverlayLayer: MutableState<Boolean>,
    private val overlayLayer: GraphicsLayer,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onLongPress = {
                val from = readPreviewView(previewView)
                if (!readCapturing(capturing)) {
                    // A missing view is checked before privacy, so with no preview the user sees
                    // the not-ready message even when privacy is also on.
                    when {
                        from == null ->
                            showToast(context, lastToast, "Preview not ready yet")
                        readPrivacyActive(privacyActive) ->
                            showToast(context, lastToast, "Paused for privacy — resume to capture")
                        else -> {
                            // Capturing is set before launching, so a second gesture that arrives
                            // before the coroutine runs is already ignored; the flag itself is
                            // handed to the task.
                            writeCapturing(capturing, true)
                            captureScope.launch(
                                block = CountdownCaptureTask(
                                    from, context, captureCountdown, privacyActive, lastToast,
                                    recordOverlayLayer, overlayLayer, capturing))
                        }
                    }
                }
            },
            onTap = {
                val from = readPreviewView(previewView)
                if (!readCapturing(capturing)) {
                    when {
                        from == null ->
                            showToast(context, lastToast, "Preview not ready yet")
                        readPrivacyActive(privacyActive) ->
                            showToast(context, lastToast, "Snapshot paused during privacy")
                        else -> {
                            // Same guard as the long-press, but here the coroutine below clears
                            // the flag itself in its finally block.
                            writeCapturing(capturing, true)
                            captureScope.launch {
                                // Each result sits in a reference that the crop task receives, so
                                // it and the save step share one slot; cropOk starts false, so a
                                // failed capture never counts as clean.
                                val bmp = AtomicReference<Bitmap?>()
                                val cropOk = AtomicReference<Boolean?>(false)
                                try {
                                    // The drawn-frame value is read before and after the surface
                                    // capture, and both go to cropPlan together with the bitmap's
                                    // width and height.
                                    val attempted0 = from.drawnPreviewFrame()
                                    bmp.set(ScreenCapture.captureSurfaceView(from))
                                    bmp.get()?.let { raw ->
                                        val plan = ScreenCapture.cropPlan(
                                            attempted0,
                                            from.drawnPreviewFrame(),
                                            raw.width, raw.height)
                                        // The plan decides whether the uncropped image already
                                        // counts as good; with a null rect no crop runs and that
                                        // answer stays final.
                                        cropOk.set(plan.okWithoutCrop)
                                        plan.rect?.let { r ->
                                            // Cropping must finish even if the capture scope is cancelled.
                                            withContext(
                                                NonCancellable,
                                                SnapshotCropTask(raw, r, bmp, cropOk))
                                        }
                                    }
                                    // Read after the crop step, so whatever bitmap the slot holds
                                    // now is what gets saved; a null bitmap skips saving and
                                    // reports failure.
                                    val saved = bmp.get()
                                    val ok = saved != null && ScreenCapture.saveToGallery(
                                        context, saved, "meldenor_frame_${System.currentTimeMillis()}")
                                    // cropOk is nullable, so null falls to the last branch just
                                    // like false.
                                    val msg = when {
                                        !ok -> "Snapshot failed"
                                        cropOk.get() == true -> "Frame saved to gallery"
                                        else -> "Frame saved — may include bars"
                                    }
                                    showToast(context, lastToast, msg)
                                } finally {
                                    // Runs on success, exception or cancellation: it recycles the
                                    // bitmap held last and clears capturing so later gestures are
                                    // accepted.
                                    bmp.get()?.recycle()
                                    writeCapturing(capturing, false)
                                }
                            }
                        }
                    }
                }
            }
        )
    }
}
