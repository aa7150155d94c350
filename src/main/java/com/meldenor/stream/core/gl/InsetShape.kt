package com.meldenor.stream.core.gl

/** Shape of the inset: the feed's own aspect, a square crop or a circle; saved by name. */
enum class InsetShape { FILL, SQUARE, CIRCLE }
