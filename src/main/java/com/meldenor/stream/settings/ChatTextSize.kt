/*
 * Chat text size choices, each with a display label and scale multiplier.
 */
package com.meldenor.stream.settings

enum class ChatTextSize(val label: String, val scale: Float) {
    SMALL("Small", 0.85f),
    MEDIUM("Medium", 1f),
    LARGE("Large", 1.25f),
    EXTRA_LARGE("Extra large", 1.5f),
}
