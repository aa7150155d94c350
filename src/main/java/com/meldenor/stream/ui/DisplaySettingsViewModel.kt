/*
 * Exposes four persisted display settings from AppSettingsStore as StateFlows that start
 * collecting at once in viewModelScope, and forwards each setter to the store in a launched
 * coroutine. Writes are not applied locally; a changed value reaches the UI only when the store's
 * flow emits it.
 */
package com.meldenor.stream.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldenor.stream.settings.AppSettingsStore
import com.meldenor.stream.settings.TransitionSetting
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class DisplaySettingsViewModel @Inject constructor(
    private val store: AppSettingsStore,
) : ViewModel() {

    /**
     * The initial value is read synchronously from the store, so the first emission already
     * matches the stored setting.
     */
    val keepScreenOn: StateFlow<Boolean> =
        store.keepScreenOn.stateIn(viewModelScope, SharingStarted.Eagerly,
            store.keepScreenOnBlocking())

    /**
     * Until the store first emits, collectors see this hardcoded default rather than the stored
     * value.
     */
    val videoStabilization: StateFlow<Boolean> =
        store.videoStabilization.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    val sourceTransition: StateFlow<TransitionSetting> =
        store.sourceTransition.stateIn(viewModelScope, SharingStarted.Eagerly,
            TransitionSetting.CROSSFADE)

    val privacyText: StateFlow<String> =
        store.privacyText.stateIn(viewModelScope, SharingStarted.Eagerly,
            "Be right back 🙏")

    /**
     * Returns before the write finishes.
     */
    fun setKeepScreenOn(enabled: Boolean) {
        viewModelScope.launch { store.setKeepScreenOn(enabled) }
    }

    fun setVideoStabilization(enabled: Boolean) {
        viewModelScope.launch { store.setVideoStabilization(enabled) }
    }

    fun setSourceTransition(setting: TransitionSetting) {
        viewModelScope.launch { store.setSourceTransition(setting) }
    }

    fun setPrivacyText(text: String) {
        viewModelScope.launch { store.setPrivacyText(text) }
    }
}
