package com.meldenor.stream.settings

import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps raw stored border fields to a [BorderStyle]: default 1.0 thickness and 1.0 opacity; default animation speed 0.25; thickness is clamped to [0.25, 4.0]; opacity to [0, 1]; speed to [0.02, 2.0].
 */
public class BorderStyleCollector(
    private val collector: FlowCollector<BorderStyle>,
) : FlowCollector<AppSettingsStore.BorderPrefsRaw> {
    /**
     * Null fields take defaults, so an empty preferences map still yields a complete style.
     */
    override suspend fun emit(value: AppSettingsStore.BorderPrefsRaw) {
        // Defaults are applied before clamping. Out-of-range stored values are clamped, not
        // rejected: a stored opacity of 1.5 becomes 1.0.
        collector.emit(
            BorderStyle(
                mode = parseBorderMode(value.mode),
                colorA = value.colorA ?: WHITE_ARGB,
                colorB = value.colorB ?: CYAN_ARGB,
                colorC = value.colorC ?: MAGENTA_ARGB,
                gradientThirdColor = value.thirdColor ?: false,
                gradientDouble = value.double ?: false,
                thicknessScale = (value.thickness ?: 1.0f).coerceIn(BORDER_THICKNESS_MIN, BORDER_THICKNESS_MAX),
                opacity = (value.opacity ?: 1.0f).coerceIn(0.0f, 1.0f),
                animate = value.animate ?: false,
                animateSpeed = (value.speed ?: DEFAULT_BORDER_SPEED).coerceIn(BORDER_SPEED_MIN, BORDER_SPEED_MAX),
            ),
        )
    }
}
