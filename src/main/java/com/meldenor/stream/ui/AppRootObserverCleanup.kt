package com.meldenor.stream.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Disposable returned by `onDispose` in the lifecycle effect; removes the
 * observer from the owner's lifecycle.
 */
class AppRootObserverCleanup(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Without this removal the owner's lifecycle keeps calling the observer after the effect has
     * left composition.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
