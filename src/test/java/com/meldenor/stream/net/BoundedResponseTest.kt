/*
 * Checks readBounded on OkHttp bodies that declare their length and on bodies of unknown length
 * (-1). In both cases a body exactly at the limit is returned whole and one byte over throws
 * ResponseBodyTooLargeException, so the cap also holds when no length is declared.
 */
package com.meldenor.stream.net

import okhttp3.ResponseBody.Companion.asResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class BoundedResponseTest {

    @Test
    fun overLargeBodiesAreCutWhetherTheirLengthIsKnownOrNot() {
        val ten = "x".repeat(10)
        assertEquals(ten, ten.toResponseBody().readBounded(10))
        assertThrows(ResponseBodyTooLargeException::class.java) { ten.toResponseBody().readBounded(9) }
        assertEquals(ten, Buffer().writeUtf8(ten).asResponseBody(null, -1).readBounded(10))
        assertThrows(ResponseBodyTooLargeException::class.java) { Buffer().writeUtf8(ten).asResponseBody(null, -1).readBounded(9) }
    }
}
