package com.meldenor.stream.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import com.meldenor.stream.core.gl.InsetCorner
import com.meldenor.stream.core.gl.InsetShape
import com.meldenor.stream.core.gl.LutPreset
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Persisted positional base transformation for the SMALL (inset) video source.
 * Scale is a FRACTION [SmallSlot.SCALE_MIN]..[SmallSlot.SCALE_MAX] (not a percentage).
 * Position is a fraction in 0..1; landscape stores the X position, portrait stores
 * the Y position and the scale.
 */
data class SmallTransformSetting(
    val xFractionLandscape: Float = SmallSlot.LandscapeDefault.xFrac,
    val yFractionPortrait: Float = SmallSlot.PortraitDefault.yFrac,
    val scaleFractionPortrait: Float = SmallSlot.PortraitDefault.scaleFrac,
) {
    fun toSlot(): SmallSlot = SmallSlot(
        PlayerTransform(scaleFrac = scaleFractionPortrait.coerceIn(SmallSlot.SCALE_MIN, SmallSlot.SCALE_MAX)),
        xFractionLandscape.coerceIn(0f, 1f),
        yFractionPortrait.coerceIn(0f, 1f),
    )
}

@Suppress("TooManyFunctions")
@Singleton
class AppSettingsStore @Inject constructor(
    @ApplicationContext private val context: Context,
    private val syncPrefs: SharedPreferences,
) {
    private val dataStore: DataStore<Preferences> = context.dataStore

    init {
        // Idempotent cleanup run on first store access.
        injectCleanup()
    }

    val privacyText: Flow<String> = dataStore.data.map { it[SettingsKeys.PRIVACY_TEXT] ?: "" }
    val pipLayout: Flow<PipLayout> = dataStore.data.map { it.toPipLayout() }
    val borderStyle: Flow<BorderStyle> = dataStore.data.map { it.toBorderStyle() }
    val lutSelection: Flow<LutSelection> = dataStore.data.map { it.toLutSelection() }
    val sourceTransition: Flow<TransitionSetting> = dataStore.data.map { it.toTransitionSetting() }
    val adaptiveBitrateEnabled: Flow<Boolean> = dataStore.data
        .map { it[SettingsKeys.ADAPTIVE_BITRATE_ENABLED] ?: true }
    val adaptiveMinKbps: Flow<Int> = dataStore.data
        .map { it[SettingsKeys.ADAPTIVE_MIN_KBPS] ?: FaDefaults.ADAPTIVE_MIN_KBPS }
    val adaptiveMaxKbps: Flow<Int> = dataStore.data
        .map { it[SettingsKeys.ADAPTIVE_MAX_KBPS] ?: FaDefaults.VIDEO_BITRATE_KBPS }

    // Positional base transform for the SMALL source, independent per orientation
    // (landscape = X position, portrait = Y position + scale).
    val smallTransformLandscape: Flow<SmallTransformSetting> = dataStore.data.map {
        SmallTransformSetting(
            xFractionLandscape = it[SettingsKeys.SMALL_X_FRACTION_LANDSCAPE]
                ?: SmallSlot.LandscapeDefault.xFrac,
        )
    }
    val smallTransformPortrait: Flow<SmallTransformSetting> = dataStore.data.map {
        SmallTransformSetting(
            yFractionPortrait = it[SettingsKeys.SMALL_Y_FRACTION_PORTRAIT]
                ?: SmallSlot.PortraitDefault.yFrac,
            scaleFractionPortrait = it[SettingsKeys.SMALL_SCALE_FRACTION_PORTRAIT]
                ?: SmallSlot.PortraitDefault.scaleFrac,
        )
    }

    suspend fun setOperatorOverlayOpacity(opacity: Float) {
        dataStore.edit(AppSettingsStoreSetOperatorOverlayOpacityClosure2(opacity))
    }

    suspend fun setPrivacyText(text: String) {
        dataStore.edit(AppSettingsStoreSetPrivacyTextClosure2(text))
    }

    suspend fun setPipCorner(corner: InsetCorner) {
        dataStore.edit(AppSettingsStoreSetPipCornerClosure2(corner))
    }

    suspend fun setPipMainSlot(slot: Int) {
        dataStore.edit(AppSettingsStoreSetPipMainSlotClosure2(slot))
    }

    suspend fun setPipShape(shape: InsetShape) {
        dataStore.edit(AppSettingsStoreSetPipShapeClosure2(shape))
    }

    suspend fun setPipMarginH(horizontalPx: Int) {
        dataStore.edit(AppSettingsStoreSetPipMarginHClosure2(horizontalPx))
    }

    suspend fun setPipMarginV(verticalPx: Int) {
        dataStore.edit(AppSettingsStoreSetPipMarginVClosure2(verticalPx))
    }

    suspend fun setLutPreset(preset: LutPreset) {
        dataStore.edit(AppSettingsStoreSetLutPresetClosure2(preset))
    }

    suspend fun setLutIntensity(intensity: Float) {
        dataStore.edit(AppSettingsStoreSetLutIntensityClosure2(intensity))
    }

    suspend fun setBorderStyle(style: BorderStyle) {
        dataStore.edit(AppSettingsStoreSetBorderStyleClosure2(style))
    }

    suspend fun setSourceTransition(setting: TransitionSetting) {
        dataStore.edit(AppSettingsStoreSetSourceTransitionClosure2(setting))
    }

    suspend fun setAdaptiveBitrateEnabled(enabled: Boolean) {
        dataStore.edit { it[SettingsKeys.ADAPTIVE_BITRATE_ENABLED] = enabled }
    }

    suspend fun setAdaptiveMinKbps(value: Int) {
        dataStore.edit { it[SettingsKeys.ADAPTIVE_MIN_KBPS] = value }
    }

    suspend fun setAdaptiveMaxKbps(value: Int) {
        dataStore.edit { it[SettingsKeys.ADAPTIVE_MAX_KBPS] = value }
    }

    // Persist the just-committed small-slot placement, oriented by landscape/portrait.
    suspend fun setSmallTransform(slot: SmallSlot, landscape: Boolean) {
        dataStore.edit {
            if (landscape) {
                it[SettingsKeys.SMALL_X_FRACTION_LANDSCAPE] = slot.xFrac
            } else {
                it[SettingsKeys.SMALL_Y_FRACTION_PORTRAIT] = slot.yFrac
                it[SettingsKeys.SMALL_SCALE_FRACTION_PORTRAIT] = slot.transform.scaleFrac
            }
        }
    }

    /** Synchronous mirror for stream-start paths that cannot block on DataStore. */
    fun adaptiveBitrateEnabledBlocking(): Boolean =
        syncPrefs.getBoolean(
            "adaptive_bitrate_enabled",
            true,
        )

    fun mirrorAdaptiveBitrateEnabled(enabled: Boolean) {
        syncPrefs.edit()
            .putBoolean("adaptive_bitrate_enabled", enabled)
            .apply()
    }
}
