package com.meldenor.stream.settings

import android.content.SharedPreferences
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferencesKeys
import androidx.datastore.preferences.core.edit
import com.meldenor.stream.core.websource.WebSource
import com.meldenor.stream.core.websource.WebSourceCodec
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class AppSettingsStore @Inject constructor(
    private val dataStore: DataStore<Preferences>,
    private val syncPrefs: SharedPreferences,
) {
    suspend fun setAdaptiveBitrateEnabled(enabled: Boolean) {
        dataStore.edit { it[KEY_ABR_ENABLED] = enabled }
        syncPrefs.edit().putBoolean("adaptive_bitrate_enabled", enabled).apply()
    }

    /** Reconciles the bounds and saves both in one edit. */
    suspend fun setAdaptiveBounds(minKbps: Int, maxKbps: Int) {
        val (min, max) = AdaptiveBitratePrefs.reconcile(minKbps, maxKbps)
        dataStore.edit {
            it[KEY_ABR_MIN_KBPS] = min
            it[KEY_ABR_MAX_KBPS] = max
        }
    }

    private val webSources: Flow<List<WebSource>> =
        dataStore.data.map { WebSourceCodec.decodeAll(it[KEY_WEB_SOURCES]) }.distinctUntilChanged()
    fun getWebSources(): Flow<List<WebSource>> = webSources

    suspend fun upsertWebSource(source: WebSource) {
        val clean = WebSourceCodec.sanitize(source)
        dataStore.edit { p ->
            val key = KEY_WEB_SOURCES
            val list = WebSourceCodec.decodeAll(p[key])
            val idx = list.indexOfFirst { it.id == clean.id }
            p[key] = WebSourceCodec.encodeAll(
                if (idx >= 0) list.toMutableList().also { it[idx] = clean } else list + clean,
            )
        }
    }

    suspend fun updateWebSource(id: String, patch: (WebSource) -> WebSource) {
        dataStore.edit { p ->
            val key = KEY_WEB_SOURCES
            p[key] = WebSourceCodec.encodeAll(
                WebSourceCodec.decodeAll(p[key]).map { source ->
                    if (source.id != id) return@map source
                    val patched = patch(source)
                    WebSourceCodec.sanitize(patched.copy(id = source.id))
                },
            )
        }
    }

    suspend fun removeWebSource(id: String) {
        dataStore.edit { p ->
            val key = KEY_WEB_SOURCES
            p[key] = WebSourceCodec.encodeAll(
                WebSourceCodec.decodeAll(p[key]).filterNot { it.id == id },
            )
        }
    }

    suspend fun setWebSourceEnabled(id: String, enabled: Boolean) {
        dataStore.edit { p ->
            val key = KEY_WEB_SOURCES
            p[key] = WebSourceCodec.encodeAll(
                WebSourceCodec.decodeAll(p[key]).map { if (it.id == id) it.copy(enabled = enabled) else it },
            )
        }
    }

    // --- Portable settings ---------------------------------------------------------------

    /** Exports every stored setting listed in the registry, each as a typed JSON entry. */
    suspend fun exportPortableSettings(): JSONObject {
        val p = dataStore.data.first()
        val obj = JSONObject()
        for ((key, value) in p.asMap()) {
            PORTABLE_SETTING_TYPES[key.name] ?: continue
            encodePrefValue(value)?.let { obj.put(key.name, it) }
        }
        return obj
    }

    /**
     * Imports only keys listed in the registry whose stored kind matches it, then mirrors
     * the theme, keep-screen-on and adaptive bitrate flags into the sync prefs.
     */
    suspend fun importPortableSettings(obj: JSONObject) {
        val committed = dataStore.edit { p ->
            obj.keys().forEach { name ->
                val expected = PORTABLE_SETTING_TYPES[name] ?: return@forEach
                val entry = (obj.optJSONObject(name) ?: return@forEach)
                val kind = entry.optString("t")
                if (kind != expected) return@forEach
                applyPrefValue(p, name, entry)
            }
        }
        syncPrefs.edit()
            .putString("theme_mode", committed[KEY_THEME_MODE] ?: "SYSTEM")
            .putBoolean("keep_screen_on", committed[KEY_KEEP_SCREEN_ON] ?: true)
            .putBoolean("adaptive_bitrate_enabled", committed[KEY_ABR_ENABLED] ?: true)
            .apply()
    }

    private fun encodePrefValue(value: Any?): JSONObject? = when (value) {
        is Boolean -> JSONObject().put("t", "b").put("v", value)
        is Int -> JSONObject().put("t", "i").put("v", value)
        is Long -> JSONObject().put("t", "l").put("v", value)
        is Float -> JSONObject().put("t", "f").put("v", value.toDouble())
        is Double -> JSONObject().put("t", "d").put("v", value)
        is String -> JSONObject().put("t", "s").put("v", value)
        is Set<*> -> JSONObject().put("t", "ss")
            .put("v", JSONArray(value.filterIsInstance<String>()))
        else -> null
    }

    internal fun applyPrefValue(p: MutablePreferences, name: String, entry: JSONObject) {
        when (entry.optString("t")) {
            "b" -> p[PreferencesKeys.booleanKey(name)] = entry.optBoolean("v")
            "i" -> p[PreferencesKeys.intKey(name)] = entry.optInt("v")
            "l" -> p[PreferencesKeys.longKey(name)] = entry.optLong("v")
            "f" -> p[PreferencesKeys.floatKey(name)] = entry.optDouble("v").toFloat()
            "d" -> p[PreferencesKeys.doubleKey(name)] = entry.optDouble("v")
            "s" -> p[PreferencesKeys.stringKey(name)] = entry.optString("v")
            "ss" -> entry.optJSONArray("v")?.let { arr ->
                p[PreferencesKeys.stringSetKey(name)] =
                    (0 until arr.length()).map { arr.optString(it) }.toSet()
            }
        }
    }

    companion object {
        /** Settings handled by export and import, mapped to their stored kind (b i l f d s ss). */
        private val PORTABLE_SETTING_TYPES: Map<String, String> = mapOf(
            KEY_THEME_MODE.name to "s",
            KEY_KEEP_SCREEN_ON.name to "b",
            KEY_DEFAULT_QUALITY.name to "s",
            KEY_DEFAULT_MAX_BITRATE_KBPS.name to "i",
            KEY_STARTUP_OFFSET_SEC.name to "i",
            KEY_PLAYBACK_OFFSET_SEC.name to "f",
            KEY_AUDIO_OFFSET_FOLLOWS_VIDEO.name to "b",
            KEY_ABR_ENABLED.name to "b",
            KEY_ABR_MIN_KBPS.name to "i",
            KEY_ABR_MAX_KBPS.name to "i",
            KEY_BUFFER_MODE.name to "s",
            KEY_NETWORK_PRESET.name to "s",
            KEY_TONEMAP_MODE.name to "s",
            KEY_ONBOARDING_DONE.name to "b",
            KEY_SHOWCASE_DONE.name to "b",
        )
    }

}
