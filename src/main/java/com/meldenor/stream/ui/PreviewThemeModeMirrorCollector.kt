/*
 * Mirrors each theme mode from the collected flow into the settings store through mirrorThemeMode,
 * one call per value.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.settings.ThemeMode

import kotlinx.coroutines.flow.FlowCollector

internal class PreviewThemeModeMirrorCollector(private val model: PreviewViewModel) :
    FlowCollector<ThemeMode> {
    override suspend fun emit(value: ThemeMode) =
        model.appSettingsStore.mirrorThemeMode(value)
}
