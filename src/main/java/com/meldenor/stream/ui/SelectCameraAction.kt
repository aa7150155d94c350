package com.meldenor.stream.ui

/**
 * Action that selects a camera by id, delegating to
 * [PreviewViewModel.selectCamera].
 */
internal class SelectCameraAction(
    private val receiver: PreviewViewModel,
) : (String) -> Unit {
    override fun invoke(camera: String) {
        receiver.selectCamera(camera)
    }
}
