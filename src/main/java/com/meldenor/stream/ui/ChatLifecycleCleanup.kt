/*
 * Tears down a chat screen's lifecycle wiring when its Compose effect is disposed. The lifecycle
 * observer is detached first, then setResumed gets all five view models and the shared resumed
 * flag with false. Last, the four chat view models are deactivated.
 */
package com.meldenor.stream.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ChatLifecycleCleanup(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val kickViewModel: KickChatViewModel,
    private val twitchViewModel: TwitchChatViewModel,
    private val rumbleViewModel: RumbleStatusViewModel,
    private val youtubeViewModel: YouTubeChatViewModel,
    private val youtubeStatusViewModel: YouTubeStatusViewModel,
    private val screenResumedDelegate: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        setResumed(
            kickViewModel,
            twitchViewModel,
            rumbleViewModel,
            youtubeViewModel,
            youtubeStatusViewModel,
            screenResumedDelegate,
            false,
        )
        // The active flags are cleared apart from the resumed state, and youtubeStatusViewModel
        // gets no active call here.
        kickViewModel.setActive(false)
        twitchViewModel.setActive(false)
        rumbleViewModel.setChatActive(false)
        youtubeViewModel.setChatActive(false)
    }
}
