package com.meldenor.stream.overlay

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.PixelCopy
import android.view.SurfaceView
import com.meldenor.stream.core.gl.DrawnPreviewFrame
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Still captures of the preview: copies the [SurfaceView]'s pixels, crops away the bars around
 * the composed output, lays the overlay layer on top and saves the result to the gallery.
 */
object ScreenCapture {

    /** One PixelCopy try: the filled bitmap, or null; [surfaceSizeMismatch] when the surface resized under it. */
    class CaptureAttempt(val bitmap: Bitmap?, val surfaceSizeMismatch: Boolean)

    /** Result of [cropToAndRecycle]: the bitmap to keep and whether the bars were cropped away. */
    class CropResult(val bitmap: Bitmap, val success: Boolean) {
        val ok: Boolean get() = success
    }

    /**
     * Where to crop a captured frame: [rect] (x, y, w, h) when the output filled only part of the
     * surface, null when nothing is to be cropped; [okWithoutCrop] when the capture holds only the
     * output as it is.
     */
    class CropPlan(val okWithoutCrop: Boolean, val rect: IntArray?)

    /**
     * Caps the wait for PixelCopy; after this the attempt yields a null bitmap.
     */
    private const val CAPTURE_TIMEOUT_MS = 2_000L

    /** Copies the surface's current pixels; null when it has no size or the copy fails. */
    suspend fun captureSurfaceView(view: SurfaceView): Bitmap? {
        // One retry when the surface resized between allocating the bitmap and the copy.
        repeat(2) {
            // Checked on every try because the view can lose its size between tries.
            if (view.width <= 0 || view.height <= 0) return null
            // Sized to the view as it is now; the task rechecks the size on the main thread.
            val attempt = captureInto(view, Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888))
            // On a mismatch the task has already recycled this bitmap, so the next try allocates a
            // fresh one.
            if (!attempt.surfaceSizeMismatch) return attempt.bitmap
        }
        // Two mismatches in a row give up.
        return null
    }

    private suspend fun captureInto(surface: SurfaceView, bitmap: Bitmap): CaptureAttempt {
        // These flags are shared with the task and the callback, and decide who recycles the
        // bitmap after a timeout.
        val requested = AtomicBoolean(false)
        val copyDone = AtomicBoolean(false)
        return withTimeoutOrNull(CAPTURE_TIMEOUT_MS) {
            // The size check and the PixelCopy request both run on the main thread.
            withContext(Dispatchers.Main, SurfaceCaptureTask(surface, bitmap, requested, copyDone))
        } ?: run {
            // A copy still in flight recycles the bitmap from its callback; one never requested is ours.
            if (!requested.get() && !copyDone.get()) bitmap.recycle()
            CaptureAttempt(null, surfaceSizeMismatch = false)
        }
    }

    /**
     * Plans the crop of a [width]x[height] capture from the preview frame drawn before it
     * ([attempted]) and after it ([drawn]). A frame that changed, is unknown, or was drawn for a
     * surface of another size gives no rect and no promise that the capture is bar-free.
     */
    fun cropPlan(attempted: DrawnPreviewFrame?, drawn: DrawnPreviewFrame?, width: Int, height: Int): CropPlan {
        // A null drawn frame fails the equality check, so drawn is non-null past this point.
        if (attempted == null || attempted != drawn ||
            drawn.surfaceWidth != width || drawn.surfaceHeight != height
        ) return CropPlan(okWithoutCrop = false, rect = null)
        // Order is x, y, w, h. For example, a 1080x1920 surface with 1080x1440 output at top 240
        // gives [0, 240, 1080, 1440].
        val rect = intArrayOf(drawn.left, drawn.top, drawn.width, drawn.height)
        // Output that fills the surface exactly needs no crop and is already bar-free.
        return if (coversWholeBitmap(rect, width, height)) CropPlan(okWithoutCrop = true, rect = null)
        else CropPlan(okWithoutCrop = false, rect = rect)
    }

    /** True when [rect] (x, y, w, h) is the whole [width]x[height] bitmap. */
    fun coversWholeBitmap(rect: IntArray, width: Int, height: Int): Boolean =
        rect[0] == 0 && rect[1] == 0 && rect[2] == width && rect[3] == height

    /** Crops [source] to [rect], recycling the source once a cropped copy stands in for it. */
    suspend fun cropToAndRecycle(source: Bitmap, rect: IntArray): CropResult =
        withContext(Dispatchers.Default, BitmapCropTask(rect, source))

    /** Draws [overlay] scaled over [frame]; returns [frame] itself when it is mutable, else a copy. */
    fun composite(frame: Bitmap, overlay: Bitmap): Bitmap {
        // A mutable frame is drawn on in place, so the caller's bitmap changes.
        val out = if (frame.isMutable) frame else frame.copy(Bitmap.Config.ARGB_8888, true)
        // A software canvas cannot draw a hardware bitmap.
        val top = if (overlay.config == Bitmap.Config.HARDWARE) overlay.copy(Bitmap.Config.ARGB_8888, false) else overlay
        // A null src with a full-size dst stretches the whole overlay over the frame; the filter
        // smooths the scaling.
        Canvas(out).drawBitmap(top, null, Rect(0, 0, out.width, out.height), Paint(Paint.FILTER_BITMAP_FLAG))
        // Only the temporary copy is recycled; the caller's overlay stays usable.
        if (top !== overlay) top.recycle()
        return out
    }

    /** Saves [bitmap] as a JPEG in the gallery; see [GallerySaveTask]. */
    suspend fun saveToGallery(context: Context, bitmap: Bitmap, displayName: String): Boolean =
        withContext(Dispatchers.IO, GallerySaveTask(context, displayName, bitmap))
}

/** PixelCopy's answer: resumes the capture with whether the copy succeeded. */
internal class PixelCopyResultListener(
    private val copyDone: AtomicBoolean,
    private val cont: CancellableContinuation<Boolean>,
    private val bitmap: Bitmap,
) : PixelCopy.OnPixelCopyFinishedListener {
    override fun onPixelCopyFinished(copyResult: Int) {
        // Marked before resuming so that a timed-out caller leaves recycling to this callback.
        copyDone.set(true)
        // An inactive continuation means the wait is over and no one will take the bitmap, so it
        // is freed here.
        if (cont.isActive) cont.resume(copyResult == PixelCopy.SUCCESS, RecycleBitmapOnCancel(bitmap))
        else bitmap.recycle()
    }
}

/** Recycles the bitmap of a capture cancelled after its copy finished. */
internal class RecycleBitmapOnCancel(private val bitmap: Bitmap) : (Throwable) -> Unit {
    override fun invoke(cause: Throwable) {
        // Runs only when the resume lands after cancellation, so the bitmap is never handed on.
        bitmap.recycle()
    }
}
