package com.meldenor.stream.overlay

/**
 * High-level connectivity type for UI display (more granular than just Wifi/Cellular/None).
 */
enum class NetworkType { WIFI, CELLULAR, ETHERNET, OTHER, NONE }
