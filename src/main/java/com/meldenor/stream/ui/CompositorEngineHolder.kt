package com.meldenor.stream.ui

import com.meldenor.stream.core.gl.CompositorEngine

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Hilt [@Singleton] that owns one live [CompositorEngine]. Acquire / peek / release are guarded by
 * `@Synchronized` so a repeat caller gets the same engine back rather than constructing a second
 * one. [engine] is exposed so the UI can observe the moment the engine exists.
 */
@Singleton
class CompositorEngineHolder @Inject constructor() {

    /**
     * Null means no engine. Only acquire and release write it, both holding this object's monitor.
     */
    private val _engine = MutableStateFlow<CompositorEngine?>(null)

    /** The live engine, or `null` before [acquire] / after [release]. */
    val engine: StateFlow<CompositorEngine?> = _engine.asStateFlow()

    /** Returns the existing engine or creates a new one. Safe to call from any thread. */
    @Synchronized
    fun acquire(): CompositorEngine =
        _engine.value ?: CompositorEngine().also { _engine.value = it }

    /** Returns the existing engine if already created, or `null` without constructing. */
    @Synchronized
    fun peek(): CompositorEngine? = _engine.value

    /** Releases and drops the engine. Safe to call from any thread. */
    @Synchronized
    fun release() {
        // A no-op when nothing was acquired, so release can be repeated.
        _engine.value?.release()
        // Cleared after release so observers see null and the next acquire builds a fresh engine.
        _engine.value = null
    }
}
