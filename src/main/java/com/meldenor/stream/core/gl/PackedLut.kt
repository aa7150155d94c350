package com.meldenor.stream.core.gl

import java.nio.ByteBuffer

/**
 * A colour cube packed for upload: RGBA8 texels, [size] wide and size × size high,
 * one size × size slice per blue step stacked top to bottom (red along x, green down each slice).
 */
class PackedLut(val size: Int, val pixels: ByteBuffer)
