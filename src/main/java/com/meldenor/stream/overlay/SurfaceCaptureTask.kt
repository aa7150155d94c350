package com.meldenor.stream.overlay

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.SurfaceView
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Runs on the main thread; it returns the filled bitmap or recycles it on every failing path.
 */
internal class SurfaceCaptureTask(
    private val surface: SurfaceView,
    private val bitmap: Bitmap,
    private val requested: AtomicBoolean,
    private val copyDone: AtomicBoolean,
) : suspend (CoroutineScope) -> ScreenCapture.CaptureAttempt {

    override suspend fun invoke(scope: CoroutineScope): ScreenCapture.CaptureAttempt {
        // The destination bitmap must match the surface size exactly.
        if (surface.width != bitmap.width || surface.height != bitmap.height) {
            // The mismatched bitmap is freed here; the caller must allocate a new one.
            bitmap.recycle()
            return ScreenCapture.CaptureAttempt(null, surfaceSizeMismatch = true)
        }
        val ok: Boolean = suspendCancellableCoroutine<Boolean> { cont ->
            try {
                PixelCopy.request(
                    surface, bitmap, PixelCopyResultListener(copyDone, cont, bitmap),
                    Handler(Looper.getMainLooper())
                )
                // Set only after request returns, so a request that throws leaves it false.
                requested.set(true)
            } catch (e: Exception) {
                // Marks the attempt as finished so a timed-out caller does not recycle the bitmap
                // again.
                copyDone.set(true)
                if (cont.isActive) cont.resume(false, RecycleBitmapOnCancel(bitmap))
                else bitmap.recycle()
            }
        }
        if (!ok) {
            // Call request threw or PixelCopy failed. The callback has fired
            // (or never fired -- either way the framework is done referencing
            // the bitmap), so it's safe to recycle.
            bitmap.recycle()
            return ScreenCapture.CaptureAttempt(null, surfaceSizeMismatch = false)
        }
        if (!scope.isActive) {
            // The calling coroutine was cancelled while waiting; drop the result.
            bitmap.recycle()
            return ScreenCapture.CaptureAttempt(null, surfaceSizeMismatch = false)
        }
        // Ownership of the filled bitmap passes to the caller.
        return ScreenCapture.CaptureAttempt(bitmap, surfaceSizeMismatch = false)
    }
}
