package com.meldenor.stream.core.websource

/** Canvas corner an overlay can be anchored to. */
enum class OverlayCorner {
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT;

    fun isRight(): Boolean = this == TOP_RIGHT || this == BOTTOM_RIGHT
    fun isBottom(): Boolean = this == BOTTOM_LEFT || this == BOTTOM_RIGHT

    companion object {
        /** Null-tolerant parse for persisted settings; null input or unknown names yield null. */
        fun fromStorage(raw: String?): OverlayCorner? {
            // encode writes an empty string for a null corner, so blank input maps back to null.
            if (raw.isNullOrBlank()) return null
            // Exact, case-sensitive match on the enum name.
            return entries.firstOrNull { it.name == raw }
        }
    }
}
