package com.meldenor.stream.settings

import android.content.Context
import androidx.annotation.VisibleForTesting
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanKey
import androidx.datastore.preferences.core.doubleKey
import androidx.datastore.preferences.core.floatKey
import androidx.datastore.preferences.core.intKey
import androidx.datastore.preferences.core.longKey
import androidx.datastore.preferences.core.stringKey
import androidx.datastore.preferences.core.stringSetKey
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

// App-wide settings store: typed preference keys by stored type code, the companion
// helpers for portable settings import, and the raw border and picture-in-picture
// preference holders.
@Singleton
class AppSettingsStore @Inject constructor(
    @ApplicationContext private val context: Context
) {

    // Maps a stored type code to the matching typed preference key; unknown codes give null.
    private fun prefKeyFor(name: String, type: String): Preferences.Key<*>? = when (type) {
        "b" -> booleanKey(name)
        "d" -> doubleKey(name)
        "f" -> floatKey(name)
        "i" -> intKey(name)
        "l" -> longKey(name)
        "s" -> stringKey(name)
        "ss" -> stringSetKey(name)
        else -> null
    }

    companion object {
        val PORTABLE_SETTING_TYPES: Map<String, String> = mapOf(
            "accent_color" to "s",
            "background_mode" to "s",
            "launcher_style" to "s",
            "app_language" to "s",
            "setup_complete" to "b",
            "last_backup_at" to "l",
            "camera_settings_expert_mode" to "b",
            "camera_settings_background_style" to "s",
            "camera_settings_hide_unsupported_controls" to "b",
            "debug_tag_visibility" to "s",
            "debug_overlay_enabled" to "b",
            "debug_overlay_size" to "s",
            "debug_overlay_resource_group_color" to "i",
            "media_rotation_period" to "l",
            "media_mix_images" to "b",
            "media_mix_videos" to "b",
            "media_search_query" to "s",
            "media_sort_order" to "s",
            "media_sort_reversed" to "b",
            "media_filter_group" to "s",
            "snow_bg_color" to "i",
            "night_bg_color" to "i",
            "star_bg_color" to "i",
            "bokeh_bg_color" to "i",
            "bokeh_disco_ball_color" to "i",
            "aurora_bg_color" to "i",
            "sun_earth_bg_color" to "i",
            "global_page_background_style" to "s"
        )

        val LEGACY_PORTABLE_KEY_RENAMES: Map<String, String> = emptyMap()

        val BACKUP_EXCLUDED_KEYS: Set<String> = setOf(
            "active_layout_id",
            "active_layout_name",
            "backup_folder_tree_uri",
            "backup_folder_uri",
            "backup_folder_display"
        )

        fun warm(context: Context) {
            // Loads the shared preferences file ahead of first use by reading one key.
            context.getSharedPreferences("app_settings_sync", Context.MODE_PRIVATE)
                .getString("theme_mode", null)
        }

        @VisibleForTesting
        internal fun resolvePortableImportKey(rawName: String, backupKeyNames: Set<String>): String? {
            val mappedName = LEGACY_PORTABLE_KEY_RENAMES[rawName] ?: return rawName
            return mappedName.takeUnless { backupKeyNames.contains(it) }
        }
    }

    private data class BorderPrefsRaw(
        val mode: String?,
        val colorA: Int?,
        val colorB: Int?,
        val colorC: Int?,
        val thirdColor: Boolean?,
        val double: Boolean?,
        val thickness: Float?,
        val opacity: Float?,
        val animate: Boolean?,
        val speed: Float?
    )

    private data class PipPrefsRaw(
        val corner: String?,
        val mainSlot: Int?,
        val shape: String?,
        val marginH: Int?,
        val marginV: Int?
    )
}
