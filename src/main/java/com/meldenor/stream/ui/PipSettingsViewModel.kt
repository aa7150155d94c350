/*
 * Exposes the stored picture-in-picture layout and border style as hot StateFlows and passes
 * margin and border edits to AppSettingsStore. Reads come from store flows shared eagerly in
 * viewModelScope. Each write launches its own coroutine, so the new value reaches the UI only once
 * the store emits it again.
 */
package com.meldenor.stream.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldenor.stream.core.gl.InsetCorner
import com.meldenor.stream.core.gl.InsetShape
import com.meldenor.stream.settings.AppSettingsStore
import com.meldenor.stream.settings.BorderStyle
import com.meldenor.stream.settings.PipLayout
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * PiP layout and border-style settings. State flows straight from
 * [AppSettingsStore]; each setter writes the change back to the store.
 */
@HiltViewModel
class PipSettingsViewModel @Inject constructor(
    private val store: AppSettingsStore,
) : ViewModel() {

    /**
     * Eager sharing starts collecting when the ViewModel is built, so value follows the store even
     * with no collectors; until the first emission it holds this fixed default.
     */
    val layout: StateFlow<PipLayout> = store.pipLayout
        .stateIn(
            viewModelScope,
            SharingStarted.Eagerly,
            PipLayout(InsetCorner.BOTTOM_RIGHT, 0, InsetShape.FILL, 24, 24),
        )

    val borderStyle: StateFlow<BorderStyle> = store.borderStyle
        .stateIn(viewModelScope, SharingStarted.Eagerly, BorderStyle())

    /**
     * Returns at once without checking the value; the write finishes later inside viewModelScope.
     */
    fun setMarginH(horizontalPx: Int) {
        viewModelScope.launch { store.setPipMarginH(horizontalPx) }
    }

    fun setMarginV(verticalPx: Int) {
        viewModelScope.launch { store.setPipMarginV(verticalPx) }
    }

    fun setBorderStyle(style: BorderStyle) {
        viewModelScope.launch { store.setBorderStyle(style) }
    }
}
