/*
 * Holds one changelog section's heading text and its markdown body.
 */
package com.meldenor.stream.core.changelog

data class ChangelogSection(
    val heading: String,
    val body: String,
)
