/*
 * Reads the device cameras and the concurrent camera combinations from the view model's
 * repository, then returns the cameras together with the dual pairs built from both lists as one
 * Result.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.core.common.CameraInfo
import kotlinx.coroutines.CoroutineScope

internal class CameraLoadTask(
    private val model: PreviewViewModel,
) : suspend (CoroutineScope) -> Result<Pair<List<CameraInfo>, List<DualPair>>> {
    override suspend fun invoke(scope: CoroutineScope): Result<Pair<List<CameraInfo>, List<DualPair>>> =
        try {
            val cameras = model.cameraRepository.enumerateCameras()
            val combinations = model.cameraRepository.getConcurrentCameraCombinations()
            Result.success(cameras to buildDualPairs(cameras, combinations))
        } catch (t: Throwable) {
            Result.failure(t)
        }
}
