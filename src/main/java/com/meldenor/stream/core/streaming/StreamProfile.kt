package com.meldenor.stream.core.streaming

/**
 * A named, saved stream configuration.
 */
data class StreamProfile(
    /** Stable identifier of the profile. */
    val id: String,
    /** The user-facing profile name. */
    val name: String,
    val settings: StreamSettings = StreamSettings(),
)
