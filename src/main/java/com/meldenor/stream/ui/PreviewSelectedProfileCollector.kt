package com.meldenor.stream.ui

import kotlinx.coroutines.flow.FlowCollector

internal class PreviewSelectedProfileCollector(private val model: PreviewViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // The selection is marked loaded even when a pending selection stops the stored value from
        // applying.
        model._selectionLoaded.value = true
        // Keep a pending selection; otherwise resolve to the stored
        // selection.
        if (model.pendingSelection == null) model._activeProfileId.value = value
    }
}
