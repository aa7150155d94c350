package com.meldenor.stream.core.gl

/**
 * Border-Darstellung für die Video-Overlay.
 *
 * - OFF       : unsichtbar
 * - SINGLE    : feste Farbe (aR/aG/aB)
 * - GRADIENT  : Multi-Stop-Farbverlauf entlang des Randumfangs (a→b→c→a), optional animiert.
 */
enum class BorderMode { OFF, SINGLE, GRADIENT }
