/*
 * Checks SlamPictureClock, which takes each real H.264 unit with its device time and returns a
 * stamp in ns plus a referenceGap flag. A continuous stream keeps the device times unchanged. A
 * lost reference picture sets the flag, warns once and moves that unit and every later one by one
 * frame interval. A picture that arrives after a later one makes stamp throw.
 */
package com.dorvolin.usbrawpoc.slam

import java.nio.ByteBuffer
import org.jcodec.codecs.h264.H264Encoder
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Real Baseline H.264 access units from JCodec: an IDR first, then P pictures. */
internal fun encodedUnits(count: Int, width: Int = 64, height: Int = 48): List<ByteArray> {
    // One encoder serves every picture, so the first unit is the IDR and each later one a P
    // picture that references the one before it.
    val encoder = H264Encoder.createH264Encoder()
    return (0 until count).map { index ->
        val picture = Picture.create(width, height, ColorSpace.YUV420J)
        // JCodec holds samples minus 128, so index 0 gives luma -128 and index 4 gives -96; each
        // picture is flat but differs from its neighbours.
        picture.getPlaneData(0).fill((index * 8 - 128).toByte())
        // Room for four bytes per pixel: 12,288 bytes at 64 x 48.
        val buffer = ByteBuffer.allocate(width * height * 4)
        val data = encoder.encodeFrame(picture, buffer).data
        ByteArray(data.remaining()).also(data::get)
    }
}

class SlamPictureClockTest {
    /**
     * 33,333,333 ns is one picture time at 30 pictures per second.
     */
    private val frame = 33_333_333L

    @Test
    fun aContinuousStreamKeepsTheDeviceTimes() {
        val warnings = mutableListOf<String>()
        val clock = SlamPictureClock { warnings += it }
        encodedUnits(5).forEachIndexed { index, unit ->
            val stamp = clock.stamp(unit, 1_000_000_000L + index * frame)
            assertEquals(1_000_000_000L + index * frame, stamp.ns)
            assertFalse(stamp.referenceGap)
        }
        assertTrue(warnings.isEmpty())
    }

    @Test
    fun aLostReferencePictureShiftsLaterTimes() {
        val units = encodedUnits(6)
        val warnings = mutableListOf<String>()
        val clock = SlamPictureClock { warnings += it }
        for (index in 0..2) clock.stamp(units[index], index * frame + 1)
        // Unit 3 never arrived, yet the device stamped unit 4 one interval after unit 2: one
        // picture time is owed from here on.
        val gap = clock.stamp(units[4], 3 * frame + 1)
        assertTrue(gap.referenceGap)
        assertEquals(3 * frame + 1 + frame, gap.ns)
        assertEquals(1, warnings.size)
        // The owed picture time stays added to later units.
        assertEquals(4 * frame + 1 + frame, clock.stamp(units[5], 4 * frame + 1).ns)
    }

    @Test
    fun reorderedPicturesAreRefused() {
        val units = encodedUnits(4)
        val clock = SlamPictureClock {}
        clock.stamp(units[0], 1)
        clock.stamp(units[2], 2 * frame + 1)
        // Unit 1 after unit 2 is out of order.
        assertThrows(IllegalArgumentException::class.java) { clock.stamp(units[1], 3 * frame + 1) }
    }
}
