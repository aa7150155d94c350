/*
 * Mirrors the stored stream profiles and the selected profile id as state flows that start eagerly
 * in the view model scope, and sends every create, select, edit or delete to the settings store in
 * a coroutine of that scope. Both mirrored flows start as null, so the UI can tell a profile list
 * that has not loaded yet from an empty one. The controller's streamed settings are passed through
 * unchanged.
 */
package com.meldenor.stream.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldenor.stream.core.streaming.StreamController
import com.meldenor.stream.core.streaming.StreamProfile
import com.meldenor.stream.core.streaming.StreamSettings
import com.meldenor.stream.settings.StreamSettingsStore
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Owns named stream-settings profiles for the Settings tab (create / select / edit / delete).
 *
 * Also exposes [streamedSettings] from the stream controller alongside the stored profiles.
 */
@HiltViewModel
class StreamSettingsViewModel @Inject constructor(
    private val store: StreamSettingsStore,
    streamController: StreamController,
) : ViewModel() {

    val profiles: StateFlow<List<StreamProfile>?> = store.profiles
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val selectedProfileId: StateFlow<String?> = store.selectedProfileId
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** Settings the stream controller is currently streaming with. */
    val streamedSettings: StateFlow<StreamSettings?> = streamController.streamedSettings

    /**
     * onSaved runs only after upsertProfile returns, so a caller can close its editor knowing the
     * write has finished; if the write throws, onSaved is skipped.
     */
    fun save(profile: StreamProfile, onSaved: () -> Unit = {}) {
        viewModelScope.launch {
            store.upsertProfile(profile)
            onSaved()
        }
    }

    fun select(id: String) {
        viewModelScope.launch { store.selectProfile(id) }
    }

    fun delete(id: String) {
        viewModelScope.launch { store.deleteProfile(id) }
    }

    /**
     * A random UUID gives each new profile a distinct id, even though every one starts with the
     * same name.
     */
    fun addProfile() {
        viewModelScope.launch {
            val id = UUID.randomUUID().toString()
            store.addAndSelectProfile(StreamProfile(id = id, name = "New profile"))
        }
    }
}
