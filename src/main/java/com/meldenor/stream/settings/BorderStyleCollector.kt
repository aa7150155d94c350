package com.meldenor.stream.settings

import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps raw stored border fields to a [BorderStyle]: default 1.0 thickness and 1.0 opacity; default animation speed 0.25; thickness is clamped to [0.25, 4.0]; opacity to [0, 1]; speed to [0.02, 2.0].
 */
public class BorderStyleCollector(
    private val collector: FlowCollector<BorderStyle>,
) : FlowCollector<AppSettingsStore.BorderPrefsRaw> {
    override suspend fun emit(value: AppSettingsStore.BorderPrefsRaw) {
        collector.emit(
            BorderStyle(
                mode = parseBorderMode(value.mode),
                colorA = value.colorA ?: -1,
                colorB = value.colorB ?: -16_718_337,
                colorC = value.colorC ?: -65_281,
                gradientThirdColor = value.thirdColor ?: false,
                gradientDouble = value.double ?: false,
                thicknessScale = (value.thickness ?: 1.0f).coerceIn(0.25f, 4.0f),
                opacity = (value.opacity ?: 1.0f).coerceIn(0.0f, 1.0f),
                animate = value.animate ?: false,
                animateSpeed = (value.speed ?: 0.25f).coerceIn(0.02f, 2.0f),
            ),
        )
    }
}
