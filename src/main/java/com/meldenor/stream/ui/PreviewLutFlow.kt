package com.meldenor.stream.ui

import com.meldenor.stream.core.gl.LutPreset
import com.meldenor.stream.core.gl.PackedLut
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Builds and packs each preset's cube; null when the preset builds none. */
internal fun Flow<LutPreset>.packedLuts(): Flow<PackedLut?> =
    map { it.build()?.pack() }
