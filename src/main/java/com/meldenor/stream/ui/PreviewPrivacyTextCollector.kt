package com.meldenor.stream.ui

import kotlinx.coroutines.flow.FlowCollector

/** Forwards privacy text to the engine only while privacy mode is active. */
class PreviewPrivacyTextCollector(private val model: PreviewViewModel) : FlowCollector<String> {
    override suspend fun emit(text: String) {
        // Text arriving while privacy is inactive is dropped, not kept for later.
        if (model._privacyActive.value) model.engineHolder.peek()?.setPrivacyText(text)
    }
}
