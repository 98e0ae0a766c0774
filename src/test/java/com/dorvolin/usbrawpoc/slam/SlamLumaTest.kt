package com.dorvolin.usbrawpoc.slam

import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class SlamLumaTest {
    @Test
    fun copiesTheCropOfAStridedPlaneAndRefusesAShortOne() {
        // Rows of 8 bytes, every other byte a sample: the 2x2 crop at (1, 1) is 11, 13, 21, 23.
        val plane = ByteBuffer.wrap(ByteArray(32) { ((it / 8) * 10 + it % 8 / 2 + (it % 2) * 100).toByte() })
        val out = ByteArray(4)
        copySlamLuma(plane, 8, 2, 1, 1, 2, 2, out)
        assertArrayEquals(byteArrayOf(11, 12, 21, 22), out)
        assertThrows(IllegalArgumentException::class.java) { copySlamLuma(plane, 8, 2, 1, 3, 2, 2, out) }
    }
}
