package com.meldenor.stream.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.meldenor.stream.core.gl.CompositorPreviewView

/**
 * A [DisposableEffectResult] that disables the fill light on the
 * [CompositorPreviewView] held by the given [viewState], if any.
 */
class FillLightCleanup(
    private val viewState: MutableState<CompositorPreviewView?>,
) : DisposableEffectResult {
    /**
     * The view is read at dispose time, so whichever view the state holds is turned off. A null
     * view is skipped.
     */
    override fun dispose() {
        viewState.value?.setFillLight(false)
    }
}
