package com.meldenor.stream.overlay

/**
 * Tint state for the overlay's net/power indicator.
 */
enum class NetPowerTint {
    /**
     * Reordering these constants changes their ordinals and anything compared by ordinal.
     */
    NEUTRAL,
    CHARGING,
    DRAINING_ON_POWER,
}
