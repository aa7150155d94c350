/*
 * Three ordered thermal levels, from normal through warning to critical.
 */
package com.meldenor.stream.overlay

enum class ThermalSeverity { OK, WARN, CRIT }
