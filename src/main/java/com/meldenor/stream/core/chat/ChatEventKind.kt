/*
 * Pairs each notable chat event kind with an emoji string and a packed ARGB Long color value.
 */
package com.meldenor.stream.core.chat

/** Canonical, platform-agnostic notable-event kind. */
enum class ChatEventKind(
    val emoji: String,
    val argb: Long,
) {
    SUBSCRIPTION(
        emoji = "⭐",
        argb = 0xFF53FC18,
    ),
    GIFT(
        emoji = "🎁",
        argb = 0xFFFFC107,
    ),
    /**
     * Uses the same color value as SUBSCRIPTION.
     */
    KICKS(
        emoji = "💚",
        argb = 0xFF53FC18,
    ),
    REDEMPTION(
        emoji = "\uD83C\uDF9F\uFE0F",
        argb = 0xFF8AB4F8,
    ),
    RAID(
        emoji = "🚀",
        argb = 0xFFB388FF,
    ),
}
