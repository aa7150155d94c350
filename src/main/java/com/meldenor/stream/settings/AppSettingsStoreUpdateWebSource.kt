package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

import com.meldenor.stream.core.websource.WebSource
import com.meldenor.stream.core.websource.WebSourceCodec

/** Parse → patch → re-encode a persisted catalogue; nothing is written when the patch yields null. */
internal fun updateWebSourceTransform(id: String, patch: (WebSource) -> WebSource):
    suspend (MutablePreferences) -> Unit = { prefs ->
    val sources = WebSourceCodec.parse(prefs[AppSettingsStore.KEY_WEB_SOURCES] ?: "[]")
    WebSourceCodec.patchById(sources, id, patch)
        ?.let { prefs[AppSettingsStore.KEY_WEB_SOURCES] = WebSourceCodec.encode(it) }
}
