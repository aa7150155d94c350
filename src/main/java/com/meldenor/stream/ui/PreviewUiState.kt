/*
 * Immutable preview screen state holding the cameras, the single or dual selection, per-slot
 * configs, inset layout and errors. The derived properties work out which camera ids are rendering
 * from the mode and configs, then look those ids up in cameras.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.core.common.CameraInfo
import com.meldenor.stream.core.common.LensFacing
import com.meldenor.stream.core.gl.InsetCorner
import com.meldenor.stream.core.gl.InsetShape

data class PreviewUiState(
    val cameras: List<CameraInfo> = emptyList(),
    val concurrentPairs: List<DualPair> = emptyList(),
    val mode: PreviewMode = PreviewMode.SINGLE,
    val selectedCameraId: String? = null,
    val selectedPair: DualPair? = null,
    val configA: PreviewConfig? = null,
    val configB: PreviewConfig? = null,
    val mainSlot: Int = 0,
    val insetCorner: InsetCorner = InsetCorner.BOTTOM_RIGHT,
    val insetShape: InsetShape = InsetShape.FILL,
    val insetMarginHpx: Int = 24,
    val insetMarginVpx: Int = 24,
    val error: String? = null,
    val dualErrorA: String? = null,
    val dualErrorB: String? = null,
) {
    /**
     * In dual mode, slot A's error takes precedence over slot B's, which takes precedence over the
     * general error.
     */
    val displayError: String? get() = when (mode) {
        PreviewMode.SINGLE              -> error
        PreviewMode.DUAL                -> dualErrorA ?: dualErrorB ?: error
    }

    /**
     * A camera counts as rendering only once its config exists, so dual mode with only configA
     * yields just cameraIdA, and configB alone yields nothing.
     */
    private val activeRenderingCameraIds: List<String> get() = when {
        mode == PreviewMode.DUAL && configA != null && configB != null ->
            listOfNotNull(selectedPair?.cameraIdA, selectedPair?.cameraIdB)
        mode == PreviewMode.DUAL && configA != null ->
            listOfNotNull(selectedPair?.cameraIdA)
        mode == PreviewMode.DUAL ->
            emptyList()
        configA != null ->
            listOfNotNull(selectedCameraId)
        else ->
            emptyList()
    }

    val frontCameraActive: Boolean
        get() = activeRenderingCameraIds.any { cameraId ->
            cameras.firstOrNull { it.id == cameraId }?.lensFacing == LensFacing.FRONT
        }

    val rearTorchActive: Boolean
        get() = activeRenderingCameraIds.any { cameraId ->
            val camera = cameras.firstOrNull { it.id == cameraId }
            // An id missing from cameras gives a null lensFacing, so it never counts.
            camera?.lensFacing == LensFacing.BACK && camera.flashAvailable
        }
}
