package com.meldenor.stream.settings

import javax.inject.Inject
import javax.inject.Singleton

import org.json.JSONArray
import org.json.JSONObject

/**
 * Exports/imports the *portable* app config to a single encrypted backup file:
 *
 *  - **Stream configuration** — saved profiles and the selected profile
 *    ([StreamSettingsStore]).
 *  - **Portable app settings** ([AppSettingsStore]).
 *
 * Also owns the import *safety* rules: the payload is validated before anything is
 * persisted, and a failed import is rolled back to the pre-import snapshot.
 */
@Singleton
class SettingsBackupManager @Inject constructor(
    private val appSettings: AppSettingsStore,
    private val streamSettings: StreamSettingsStore,
) {
    /** Exports stream profiles, the selected profile and portable app settings into one encrypted backup. */
    suspend fun exportBytes(password: CharArray): ByteArray {
        val config = JSONObject()
            .put(KEY_FORMAT, FORMAT)
            .put(KEY_VERSION, 1)
        config.put(KEY_PROFILES, JSONArray(streamSettings.exportProfilesJson()))
        config.put(
            KEY_SELECTED,
            streamSettings.exportSelectedId()?.let { it as Any } ?: JSONObject.NULL
        )
        config.put(KEY_APP_SETTINGS, appSettings.exportPortableSettings())

        // The UTF-8 encoding here must match the UTF-8 decoding in importBytes.
        return SettingsBackup.encrypt(config.toString(), password).toByteArray(Charsets.UTF_8)
    }

    /** Result of [importBytes]. */
    data class ImportResult(val profileCount: Int)

    /**
     * Decrypts and restores a backup file into the app.
     * @throws SettingsBackup.BadFormatException if the decrypted contents are not a supported backup.
     */
    suspend fun importBytes(bytes: ByteArray, password: CharArray): ImportResult {
        val plaintext = SettingsBackup.decrypt(bytes.toString(Charsets.UTF_8), password)

        // Validate the whole payload before persisting anything, so malformed input cannot
        // partially replace configuration.
        val root = parseAndValidateConfig(plaintext)
        /**
         * A missing profile array imports as an empty list, which replaces the stored profiles and
         * reports a count of 0.
         */
        val profiles = root.optJSONArray(KEY_PROFILES) ?: JSONArray()
        /**
         * A missing key, an explicit JSON null and an empty string all mean that no profile is
         * selected.
         */
        val selected = if (root.isNull(KEY_SELECTED)) null else root.optString(KEY_SELECTED).ifEmpty { null }
        /**
         * When this object is absent, the current app settings stay unchanged.
         */
        val portableSettings = root.optJSONObject(KEY_APP_SETTINGS)

        applyImportAtomically(
            snapshotProfiles = { streamSettings.exportProfilesJson() to streamSettings.exportSelectedId() },
            snapshotAppSettings = { appSettings.exportPortableSettings() },
            applyProfiles = { streamSettings.importProfilesJson(profiles.toString(), selected) },
            applyAppSettings = {
                if (portableSettings != null) appSettings.importPortableSettings(portableSettings)
            },
            restoreProfiles = { oldProfiles, oldSelected ->
                streamSettings.importProfilesJson(oldProfiles, oldSelected)
            },
            restoreAppSettings = { oldSettings -> appSettings.importPortableSettings(oldSettings) },
        )

        return ImportResult(profileCount = profiles.length())
    }

    companion object {
        private const val FORMAT = "meldenor-settings-backup"
        private const val KEY_FORMAT = "format"
        private const val KEY_VERSION = "version"
        private const val KEY_PROFILES = "streamProfiles"
        private const val KEY_SELECTED = "selectedProfileId"
        private const val KEY_APP_SETTINGS = "appSettings"

        /** Validates decrypted import plaintext without applying anything. */
        fun parseAndValidateConfig(plaintext: String): JSONObject {
            // Any parse failure, including a top-level JSON array, becomes BadFormatException.
            val root = runCatching { JSONObject(plaintext) }.getOrNull()
                ?: throw SettingsBackup.BadFormatException("Backup contents are not valid.")
            if (root.optString(KEY_FORMAT) != FORMAT) {
                throw SettingsBackup.BadFormatException("This isn't a Dual IRL Stream settings backup.")
            }
            // A missing or unparsable version reads as -1, and the error message reports that
            // value.
            val version = root.optInt(KEY_VERSION, -1)
            if (version != 1) {
                throw SettingsBackup.BadFormatException(
                    "This settings backup is version $version, which this version of the app " +
                        "can't import (expected 1)."
                )
            }
            return root
        }

        /**
         * Applies an already-decrypted and already-validated import as one logical
         * operation. If the app-settings write fails, both stores are rewritten with
         * their pre-import snapshots best-effort before the original failure is rethrown.
         */
        suspend fun applyImportAtomically(
            snapshotProfiles: suspend () -> Pair<String, String?>,
            snapshotAppSettings: suspend () -> JSONObject,
            applyProfiles: suspend () -> Unit,
            applyAppSettings: suspend () -> Unit,
            restoreProfiles: suspend (String, String?) -> Unit,
            restoreAppSettings: suspend (JSONObject) -> Unit,
        ) {
            // Both snapshots are taken before any write, so the rollback returns to the state from
            // before the import.
            val (oldProfiles, oldSelected) = snapshotProfiles()
            val oldAppSettings = snapshotAppSettings()
            // Only a failure after this write triggers the rollback below; an exception thrown
            // here propagates directly.
            applyProfiles()
            try {
                applyAppSettings()
            } catch (failure: Throwable) {
                // Restore errors are swallowed so that the caller always receives the original
                // failure. App settings are restored before profiles.
                runCatching { restoreAppSettings(oldAppSettings) }
                runCatching { restoreProfiles(oldProfiles, oldSelected) }
                throw failure
            }
        }
    }
}
