package com.meldenor.stream.core.streaming

/** Which network egress a stream attempt uses. */
enum class StreamEgress { AUTO, WIFI, CELLULAR, BONDED }
