/*
 * Crops a bitmap to an [x, y, width, height] rectangle as a suspendable task, returning either the
 * crop or the untouched source with a success flag.
 */
package com.meldenor.stream.overlay

import android.graphics.Bitmap
import android.util.Log
import kotlinx.coroutines.CoroutineScope

internal class BitmapCropTask(
    private val rect: IntArray,
    private val source: Bitmap,
) : suspend (CoroutineScope) -> ScreenCapture.CropResult {

    override suspend fun invoke(scope: CoroutineScope): ScreenCapture.CropResult {
        val (x, y, w, h) = rect
        // A rectangle covering the whole bitmap skips allocation and counts as success.
        if (ScreenCapture.coversWholeBitmap(rect, source.width, source.height)) {
            return ScreenCapture.CropResult(source, success = true)
        }
        if (w <= 0 || h <= 0) {
            return ScreenCapture.CropResult(source, success = false)
        }
        // Bitmap.createBitmap throws on an out-of-bounds `rect`; fall back to
        // the uncropped source instead of propagating the exception.
        val cropped = runCatching { Bitmap.createBitmap(source, x, y, w, h) }
            .onFailure { e ->
                Log.w("MeldeNorStream", "photo crop allocation failed; returning uncropped", e)
            }
            .getOrNull()
            ?: return ScreenCapture.CropResult(source, success = false)
        // createBitmap can return the source itself, so only a distinct copy frees the source;
        // callers must not reuse the source after a successful crop.
        if (cropped != source) source.recycle()
        return ScreenCapture.CropResult(cropped, success = true)
    }
}
