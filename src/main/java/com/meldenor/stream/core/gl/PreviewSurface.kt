package com.meldenor.stream.core.gl

import android.graphics.SurfaceTexture
import android.view.Surface

/**
 * One camera feed's input to the compositor: the renderer's external texture [textureId]
 * and the [SurfaceTexture] behind it, with the [surface] a camera draws into.
 */
class PreviewSurface(val textureId: Int, private val texture: SurfaceTexture) {
    val surface: Surface = Surface(texture)

    /** Sizes the camera's buffers; call before the camera session is created. */
    fun setBufferSize(width: Int, height: Int) {
        texture.setDefaultBufferSize(width, height)
    }
}
