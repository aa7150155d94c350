package com.meldenor.stream.core.streaming

/** Outcome of probing whether a route is usable: it is, it isn't, or the probe couldn't tell. */
enum class RouteProbe { ROUTABLE, UNROUTABLE, INCONCLUSIVE }
