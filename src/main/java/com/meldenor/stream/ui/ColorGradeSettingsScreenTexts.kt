package com.meldenor.stream.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The Back button's text of the colour-grade screen. */
internal object ColorGradeSettingsScreenTexts {
    /**
     * RowScope receiver so it fits TextButton's content slot.
     */
    val back: @Composable RowScope.() -> Unit = { Text("Back") }
}
