/*
 * Replaces the portable settings with those in an imported JSON object: clears every portable key,
 * writes each incoming entry that resolves to a known key, is not excluded from backups and
 * carries a matching type tag, then reconciles the bitrate bounds.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences
import org.json.JSONObject

internal class ImportPortableSettingsEdit(
    private val obj: JSONObject,
    private val store: AppSettingsStore,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // Clearing first leaves a setting missing from the file unset rather than keeping its old
        // value.
        AppSettingsStore.PORTABLE_SETTING_TYPES.forEach { (key, type) ->
            store.prefKeyFor(key, type)?.let { preferences.remove(it) }
        }
        val incomingKeys = obj.keys().asSequence().toSet()
        for (incomingKey in obj.keys()) {
            val key = AppSettingsStore.resolvePortableImportKey(incomingKey, incomingKeys) ?: continue
            if (key in AppSettingsStore.BACKUP_EXCLUDED_KEYS) continue
            val entry = obj.optJSONObject(incomingKey) ?: continue
            val declaredType = AppSettingsStore.PORTABLE_SETTING_TYPES[key]
            // Entries whose t tag disagrees with the declared type are skipped; keys with no
            // declared type pass through.
            if (declaredType != null && declaredType != entry.optString("t")) continue
            store.applyPrefValue(preferences, key, entry)
        }
        // The two bounds were imported loose; apply the shared normalization to
        // the restored pair.
        val reconciled = AdaptiveBitratePrefs.reconcile(
            preferences[AppSettingsStore.KEY_ABR_MIN_KBPS] ?: AppSettingsStore.DEFAULT_ABR_MIN_KBPS,
            preferences[AppSettingsStore.KEY_ABR_MAX_KBPS] ?: 0,
        )
        preferences[AppSettingsStore.KEY_ABR_MIN_KBPS] = reconciled.first
        preferences[AppSettingsStore.KEY_ABR_MAX_KBPS] = reconciled.second
    }
}
