package com.meldenor.stream.core.gl

/**
 * Vollstaendiger Rendering-Style fuer die Border.
 * Alle Farbwerte im Bereich [0,1].
 *
 * - aR/aG/aB  : primaere Border-Farbe (Single + Gradient-Stop 0).
 * - bR/bG/bB  : sekundaere Gradient-Stop 1.
 * - cR/cG/cB  : tertiaere Gradient-Stop 2 (nur bei gradientStops >= 3).
 * - gradientStops : 2 = a→b→a, 3 = a→b→c→a.
 * - opacity   : 0..1 — Deckkraft.
 * - thicknessScale : 0..1 — skaliert die effektive Dicke.
 * - animate   : true → Farbverlauf wandert entlang des Randes.
 * - animateSpeed : Umlaeufe pro Sekunde.
 */
data class BorderRenderStyle(
    val mode: BorderMode = BorderMode.SINGLE,
    val aR: Float = 1f, val aG: Float = 1f, val aB: Float = 1f,
    val bR: Float = 1f, val bG: Float = 1f, val bB: Float = 1f,
    val cR: Float = 1f, val cG: Float = 0f, val cB: Float = 1f,
    val gradientStops: Int = 2,
    /** Wie oft der Gradient den Rand gesamt durchlaeuft: 1 = a→b→a einmal, 2 = zweimal, … */
    val gradientRepeat: Int = 1,
    val opacity: Float = 1f,
    val thicknessScale: Float = 1f,
    val animate: Boolean = false,
    val animateSpeed: Float = 0.25f,
)
