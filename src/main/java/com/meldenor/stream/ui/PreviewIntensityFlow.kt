package com.meldenor.stream.ui

import com.meldenor.stream.settings.LutSelection
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The LUT intensity in each [LutSelection]. */
internal fun Flow<LutSelection>.intensities(): Flow<Float> = map { it.intensity }
