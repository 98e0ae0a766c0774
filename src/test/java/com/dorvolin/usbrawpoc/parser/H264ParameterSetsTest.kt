/*
 * Checks that H264ParameterSets counts a unit only when it carries both parameter sets, and that
 * forRestart returns bytes a fresh JCodec decoder can start from. The units come from
 * encodedUnits, so the first holds the SPS, PPS and IDR slice and the second a P slice.
 */
package com.dorvolin.usbrawpoc.parser

import com.dorvolin.usbrawpoc.slam.encodedUnits
import java.nio.ByteBuffer
import org.jcodec.codecs.h264.H264Decoder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class H264ParameterSetsTest {
    /**
     * Finds each 00 00 01 start code and keeps the low five bits of the byte after it, the NAL
     * unit type; stopping at size - 3 keeps it + 3 in range.
     */
    private fun nalTypes(unit: ByteArray) = (0 until unit.size - 3)
        .filter { unit[it] == 0.toByte() && unit[it + 1] == 0.toByte() && unit[it + 2] == 1.toByte() }
        .map { unit[it + 3].toInt() and 0x1F }

    @Test
    fun aKeyUnitIsRememberedAndLeadsAFreshDecoder() {
        val (key, delta) = encodedUnits(2)
        val sets = H264ParameterSets()
        assertTrue(sets.update(key))
        assertFalse(sets.update(delta))
        assertTrue(containsH264Idr(key))
        assertFalse(containsH264Idr(delta))

        // An access unit delimiter ahead of the parameter sets is moved behind them.
        val delimited = byteArrayOf(0, 0, 0, 1, 9, 0x10.toByte()) + key
        assertTrue(sets.update(delimited))
        val restart = sets.forRestart(delimited)
        assertEquals(listOf(7, 8), nalTypes(restart).take(2))
        assertTrue(5 in nalTypes(restart))
        // Equal size shows the delimiter was only moved, with nothing added or dropped.
        assertEquals(delimited.size, restart.size)
        assertNotNull(H264Decoder().decodeFrame(ByteBuffer.wrap(restart), Array(3) { ByteArray(64 * 48) }))
    }

    @Test
    fun aUnitWithoutBothSetsDoesNotCount() {
        val key = encodedUnits(1).single()
        // Cuts the key unit just before the start code of its first PPS (type 8), stepping back
        // one byte for a four-byte start code, so only the SPS remains.
        val spsOnly = key.copyOfRange(0, (4 until key.size).first { key[it] == 0.toByte() && key[it + 1] == 0.toByte() && key[it + 2] == 1.toByte() && (key[it + 3].toInt() and 0x1F) == 8 }.let { if (key[it - 1] == 0.toByte()) it - 1 else it })
        val sets = H264ParameterSets()
        assertFalse(sets.update(spsOnly))
        // Although update reports false, the SPS bytes are still what forRestart hands back for an
        // empty unit.
        assertArrayEquals(spsOnly, sets.forRestart(ByteArray(0)))
    }
}
