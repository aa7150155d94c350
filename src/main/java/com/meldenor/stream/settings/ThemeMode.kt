/*
 * Lists the three theme choices, each paired with a fixed label string.
 */
package com.meldenor.stream.settings

enum class ThemeMode(val label: String) {
    SYSTEM("System"),
    LIGHT("Light"),
    DARK("Dark"),
}
