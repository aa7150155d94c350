/*
 * Mirrors the adaptive-bitrate settings and the active profile's video bitrate as StateFlows
 * started eagerly in viewModelScope, so each one holds its seed value until its source emits. The
 * setters launch store writes in that same scope, and the exposed flows change only when the
 * store's own flows emit.
 */
package com.meldenor.stream.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldenor.stream.settings.AppSettingsStore
import com.meldenor.stream.settings.StreamSettingsStore
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * ViewModel exposing the adaptive-bitrate toggle and its [minKbps] / [maxKbps]
 * bounds, together with the active streaming profile's configured bitrate.
 */
@HiltViewModel
class AdaptiveBitrateViewModel @Inject constructor(
    private val store: AppSettingsStore,
    streamSettingsStore: StreamSettingsStore,
) : ViewModel() {

    val enabled: StateFlow<Boolean> = store.adaptiveBitrateEnabled
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    /**
     * Until the store's first emission, readers see 800 here and 0 for maxKbps.
     */
    val minKbps: StateFlow<Int> = store.adaptiveMinKbps
        .stateIn(viewModelScope, SharingStarted.Eagerly, 800)

    val maxKbps: StateFlow<Int> = store.adaptiveMaxKbps
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    /** Active streaming-profile video bitrate (kbps). */
    val profileBitrateKbps: StateFlow<Int> = streamSettingsStore.activeSettings
        .map { it.videoBitrateKbps }
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    fun setEnabled(enabled: Boolean) {
        viewModelScope.launch { store.setAdaptiveBitrateEnabled(enabled) }
    }

    /**
     * Passes both bounds to the store in one call, with no check here that minKbps is at most
     * maxKbps.
     */
    fun setBounds(minKbps: Int, maxKbps: Int) {
        viewModelScope.launch { store.setAdaptiveBounds(minKbps, maxKbps) }
    }
}
