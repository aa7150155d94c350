package com.meldenor.stream.ui

import android.graphics.Bitmap
import com.meldenor.stream.overlay.ScreenCapture
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

// Crops `src` to `rect` and hands the cropped bitmap and the success flag back through `live` and `cropOk`.
internal class SnapshotCropTask(
    private val src: Bitmap,
    private val rect: IntArray,
    private val live: AtomicReference<Bitmap?>,
    private val cropOk: AtomicReference<Boolean?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result = ScreenCapture.cropToAndRecycle(src, rect)
        live.set(result.bitmap)
        cropOk.set(result.ok)
    }
}
