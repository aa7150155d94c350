package com.meldenor.stream.ui

import com.meldenor.stream.core.gl.LutPreset
import com.meldenor.stream.settings.LutSelection
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The LUT preset in each [LutSelection]. */
internal fun Flow<LutSelection>.presets(): Flow<LutPreset> = map { it.preset }
