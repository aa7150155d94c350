/*
 * Sorts YouTube chat failures into transient, quota and other backoff classes.
 */
package com.meldenor.stream.core.chat

enum class YouTubeBackoffClass {
    TRANSIENT,

    QUOTA,

    OTHER_ERROR,
}
