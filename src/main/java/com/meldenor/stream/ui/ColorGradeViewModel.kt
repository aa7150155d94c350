package com.meldenor.stream.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.meldenor.stream.core.gl.LutPreset
import com.meldenor.stream.settings.AppSettingsStore
import com.meldenor.stream.settings.LutSelection

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Exposes and mutates the global LUT color-grade selection.
 */
@HiltViewModel
class ColorGradeViewModel @Inject constructor(
    private val store: AppSettingsStore,
) : ViewModel() {

    /** Global grade selection; holds the default [LutSelection] until the store emits. */
    val selection: StateFlow<LutSelection> =
        store.lutSelection.stateIn(viewModelScope, SharingStarted.Eagerly, LutSelection())

    /** Selects the active preset. */
    fun setPreset(preset: LutPreset) {
        // Only writes to the store; selection changes once the store re-emits, not immediately.
        viewModelScope.launch { store.setLutPreset(preset) }
    }

    /**
     * Sets the grade intensity.
     */
    fun setIntensity(intensity: Float) {
        // Forwarded unchanged; the coroutine is cancelled if the ViewModel is cleared before it
        // runs.
        viewModelScope.launch { store.setLutIntensity(intensity) }
    }
}
