/*
 * Exposes the stored theme mode as an eagerly started state flow and writes each change back to
 * the store in the view model scope.
 */
package com.meldenor.stream.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldenor.stream.settings.AppSettingsStore
import com.meldenor.stream.settings.ThemeMode
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class ThemeViewModel @Inject constructor(
    private val store: AppSettingsStore,
) : ViewModel() {

    /**
     * The starting value is read with themeModeBlocking() when the view model is built, so this
     * flow never holds a placeholder before the store emits.
     */
    val themeMode: StateFlow<ThemeMode> = store.themeMode
        .stateIn(viewModelScope, SharingStarted.Eagerly, store.themeModeBlocking())

    fun setThemeMode(mode: ThemeMode) {
        viewModelScope.launch { store.setThemeMode(mode) }
    }
}
