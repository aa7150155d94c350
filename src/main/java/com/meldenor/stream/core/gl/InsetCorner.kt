package com.meldenor.stream.core.gl

/** Corner of the main feed the inset sits in; saved by name. */
enum class InsetCorner { BOTTOM_RIGHT, BOTTOM_LEFT, TOP_LEFT, TOP_RIGHT }
