package com.dorvolin.usbrawpoc.parser

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UvcV1EyeTest {
    /** A device frame whose left eye rows hold level `left` and right eye rows level `right`. */
    private fun frame(left: Int, right: Int): ByteArray {
        val wire = ByteArray(UvcV1Eye.FRAME_BYTES)
        // Frame index 0x01020304 and timestamp 0x1122334455 in little-endian order.
        byteArrayOf(4, 3, 2, 1).copyInto(wire, 0)
        byteArrayOf(0x55, 0x44, 0x33, 0x22, 0x11).copyInto(wire, 4)
        for (row in 0 until UvcV1Eye.EYE_HEIGHT) for ((eye, level) in listOf(left, right).withIndex()) {
            val start = UvcV1Eye.OFF_EYE + row * UvcV1Eye.EYE_ROW_PAIR_BYTES + eye * UvcV1Eye.EYE_ROW_BYTES
            for (group in 0 until UvcV1Eye.EYE_ROW_BYTES / 5) {
                for (i in 0 until 4) wire[start + group * 5 + i] = (level ushr 2).toByte()
                wire[start + group * 5 + 4] = ((level and 3) * 0x55).toByte()
            }
        }
        return wire
    }

    @Test
    fun anEyeFrameSplitsIntoBothEyesAndScales() {
        val parsed = UvcV1Eye.parseFrame(frame(left = 515, right = 0))!!
        assertEquals(0x01020304L, parsed.header.frameIndex)
        assertEquals(0x1122334455L, parsed.header.cameraTimestampUs)
        val pixels = UvcV1Eye.unpackMipiRaw10(parsed.leftRaw10)
        assertTrue(pixels.all { it == 515 })
        assertTrue(UvcV1Eye.hasSignal(parsed.leftRaw10))
        assertFalse(UvcV1Eye.hasSignal(parsed.rightRaw10))
        // Every pixel is at 515, so the white point is 515 and each maps to full scale.
        assertEquals(515, UvcV1Eye.robustWhitePoint(parsed.leftRaw10))
        assertTrue(UvcV1Eye.packedToScaledMono8(parsed.leftRaw10, 515).all { it == 255.toByte() })
        assertArrayEquals(ByteArray(400 * 400) { (515 ushr 2).toByte() }, UvcV1Eye.packedToMono8(parsed.leftRaw10))
        // A dark eye keeps the minimum white point.
        assertEquals(UvcV1Eye.MIN_DISPLAY_WHITE_POINT, UvcV1Eye.robustWhitePoint(parsed.rightRaw10))
    }

    @Test
    fun aShortFrameIsRefused() {
        assertNull(UvcV1Eye.parseFrame(ByteArray(UvcV1Eye.FRAME_BYTES - 1)))
    }
}
