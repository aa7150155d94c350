package com.meldenor.stream.core.gl

import java.nio.ByteBuffer
import java.nio.ByteOrder

private const val LUT_SIZE = 33

/** Colour-grade looks, saved by name. Each computes its cube; [NONE] grades nothing. */
enum class LutPreset {
    NONE, WARM, COOL, MONO, VIVID;

    /** This look's cube, or null for [NONE]. */
    fun build(): LutCube? {
        if (this == NONE) return null
        val data = FloatArray(LUT_SIZE * LUT_SIZE * LUT_SIZE * 3)
        var i = 0
        val step = 1f / (LUT_SIZE - 1)
        for (b in 0 until LUT_SIZE) for (g in 0 until LUT_SIZE) for (r in 0 until LUT_SIZE) {
            for (c in grade(r * step, g * step, b * step)) data[i++] = c.coerceIn(0f, 1f)
        }
        return LutCube(LUT_SIZE, data)
    }

    private fun grade(r: Float, g: Float, b: Float): FloatArray {
        val luma = 0.2126f * r + 0.7152f * g + 0.0722f * b
        return when (this) {
            NONE -> floatArrayOf(r, g, b)
            WARM -> floatArrayOf(r * 1.08f, g * 1.02f, b * 0.9f)
            COOL -> floatArrayOf(r * 0.9f, g * 1.02f, b * 1.08f)
            MONO -> floatArrayOf(luma, luma, luma)
            VIVID -> floatArrayOf(r, g, b).also { for (c in 0..2) it[c] = luma + (it[c] - luma) * 1.35f }
        }
    }
}

/** A computed colour cube: [size]³ RGB entries in 0..1, red fastest, then green, then blue. */
class LutCube(val size: Int, val data: FloatArray) {
    /** Packs the cube into RGBA8 texels in the same order (see [PackedLut]). */
    fun pack(): PackedLut {
        val buf = ByteBuffer.allocateDirect(data.size / 3 * 4).order(ByteOrder.nativeOrder())
        for (i in data.indices step 3) {
            for (c in 0..2) buf.put((data[i + c] * 255f + 0.5f).toInt().toByte())
            buf.put(0xFF.toByte())
        }
        buf.flip()
        return PackedLut(size, buf)
    }
}
