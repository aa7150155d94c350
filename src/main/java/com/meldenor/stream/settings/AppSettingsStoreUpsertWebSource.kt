package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

import com.meldenor.stream.core.websource.WebSource
import com.meldenor.stream.core.websource.WebSourceCodec

/** Upsert transform over the persisted catalogue. */
internal fun upsertWebSourceTransform(clean: WebSource):
    suspend (MutablePreferences) -> Unit = { prefs ->
    val raw = prefs[AppSettingsStore.KEY_WEB_SOURCES] ?: "[]"
    WebSourceCodec.upsertInto(WebSourceCodec.parse(raw), clean)
        ?.let { prefs[AppSettingsStore.KEY_WEB_SOURCES] = WebSourceCodec.encode(it) }
}
