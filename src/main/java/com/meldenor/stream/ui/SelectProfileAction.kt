package com.meldenor.stream.ui

/**
 * Action that selects a profile by id,
 * delegating to [PreviewViewModel.selectProfile].
 */
internal class SelectProfileAction(
    private val receiver: PreviewViewModel,
) : (String) -> Unit {
    override fun invoke(profile: String) {
        receiver.selectProfile(profile)
    }
}
