/*
 * Connects the web-sources screen to the settings store. The list is read as a shared state flow,
 * and every change is written by a coroutine launched in the view-model scope, so each call
 * returns before its write finishes. Edits, toggles and removals pass the id straight to the
 * store, while adding builds a new enabled source with a random id.
 */
package com.meldenor.stream.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldenor.stream.core.websource.WebSource
import com.meldenor.stream.core.websource.WebSourceMode
import com.meldenor.stream.core.websource.isAllowedWebSourceUrl
import com.meldenor.stream.settings.AppSettingsStore
import com.meldenor.stream.websource.VisualWebSourceHost
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class WebSourcesViewModel @Inject constructor(
    private val store: AppSettingsStore,
    private val visualWebSourceHost: VisualWebSourceHost,
) : ViewModel() {
    /**
     * Keeps the store subscription alive for 5 seconds after the last collector leaves, so brief
     * gaps between collectors don't restart it; emits an empty list until the store delivers.
     */
    val sources: StateFlow<List<WebSource>> = store.webSources.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val maxSources: Int = 12
    val maxVisualSources: Int = 4

    fun addSource(name: String, url: String, mode: WebSourceMode = WebSourceMode.AUDIO_ONLY) {
        val safeUrl = url.trim()
        // A disallowed URL is dropped silently, and the caller gets no error.
        if (!isAllowedWebSourceUrl(safeUrl)) return
        viewModelScope.launch {
            store.upsertWebSource(
                WebSource(
                    id = UUID.randomUUID().toString(),
                    name = name.trim(),
                    url = safeUrl,
                    enabled = true,
                    mode = mode,
                ),
            )
        }
    }

    fun updateField(id: String, patch: (WebSource) -> WebSource) {
        viewModelScope.launch {
            store.updateWebSource(id, patch)
        }
    }

    fun onLocationPermissionGranted() {
        visualWebSourceHost.onLocationPermissionGranted()
    }

    fun setEnabled(id: String, enabled: Boolean) {
        viewModelScope.launch {
            store.setWebSourceEnabled(id, enabled)
        }
    }

    fun remove(id: String) {
        viewModelScope.launch {
            store.removeWebSource(id)
        }
    }

}
