package com.dorvolin.usbrawpoc.parser

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

private fun be32(bytes: ByteArray, at: Int, value: Long) {
    for (i in 0 until 4) bytes[at + i] = (value ushr (24 - 8 * i)).toByte()
}

/** One 464,128-byte device packet carrying two slots; every cell sees an echo at tofCode. */
internal fun feature18Packet(index: Long, firstSlot: Int, stampUs: Long, tofCode: Int = 1708): ByteArray {
    val bytes = ByteArray(464_128)
    be32(bytes, 0, index)
    be32(bytes, 4, stampUs and 0xFFFF_FFFFL)
    be32(bytes, 8, stampUs ushr 32)
    for (local in 0..1) {
        val base = 400_012 + local * Feature18Frame.SLOT_BYTES
        be32(bytes, base, (firstSlot + local).toLong())
        for (record in 0 until Feature18Frame.PIXELS / Feature18Frame.SLOTS) {
            // 3,000 halved shots, ToF code and CoGH 100 in the first echo, no second echo.
            be32(bytes, base + 4 + record * 12, 3_000)
            be32(bytes, base + 4 + record * 12 + 8, (tofCode.toLong() shl 18) or (100L shl 6))
        }
        // Rx temperature 25.0 °C in the slot's status bytes.
        bytes[base + Feature18Frame.SLOT_BYTES - 8] = 250.toByte()
    }
    return bytes
}

/** Feeds the nine packets of one frame; only the last completes it. */
internal fun assemble(assembler: Feature18Assembler, firstIndex: Long): LatticeLidarFrame? {
    var frame: LatticeLidarFrame? = null
    for (p in 0 until 9) {
        val wire = feature18Packet(firstIndex + p, p * 2 + 1, 5_000L + p)
        frame = assembler.consume(wire, 0, wire.size)
        if (p < 8) assertNull(frame)
    }
    return frame
}

class Feature18Test {
    @Test
    fun packetsBecomeAFrameThatSurvivesRecordingAndGivesRanges() {
        val frame = assemble(Feature18Assembler(), 100)!!
        val feature18 = frame.feature18!!
        assertEquals(Feature18Frame.SLOTS, frame.stripCount)
        assertEquals(108L, frame.sequence)
        assertEquals(5_008L, feature18.timestampUs)
        assertEquals(25.0f, feature18.rxTemperature!!, 1e-6f)

        val copy = Feature18Frame.fromRecording(feature18.recordingBytes())
        assertArrayEquals(feature18.slots, copy.slots)
        assertArrayEquals(feature18.packetIndices, copy.packetIndices)
        assertArrayEquals(feature18.timestampsUs, copy.timestampsUs)

        val result = Feature18Calibration.process(copy, null)
        // Without a profile the range is the raw ToF: 1708 codes of 0.5855 mm each.
        assertEquals(1708 * Feature18Frame.METRES_PER_CODE, result.summary.ranges[12_345], 1e-5f)
        assertTrue(result.summary.ranges.all { it > 0.99f && it < 1.01f })
        assertTrue(result.selectedEcho.all { it == 0.toByte() })
        assertEquals(Feature18Frame.PIXELS, result.summary.afterCrop)
    }

    @Test
    fun aCorruptRecordingIsRefused() {
        val bytes = assemble(Feature18Assembler(), 0)!!.feature18!!.recordingBytes()
        // The first slot number sits right after the 4 + 8 + 18 × 13 header bytes.
        bytes[4 + 8 + 18 * 13 + 3] = 2
        assertThrows(IllegalArgumentException::class.java) { Feature18Frame.fromRecording(bytes) }
    }

    @Test
    fun aGapOrBadPacketDropsThePartialFrame() {
        val assembler = Feature18Assembler()
        for (p in 0 until 4) assembler.consume(feature18Packet(10L + p, p * 2 + 1, 1), 0, 464_128)
        // Packet 15 is missing: the eight strips so far are dropped and nothing completes.
        for (p in 5 until 9) assertNull(assembler.consume(feature18Packet(10L + p, p * 2 + 1, 1), 0, 464_128))
        assertEquals(1L, assembler.incompleteFrames)
        assertEquals(10L, assembler.missingStrips)

        val bad = feature18Packet(30, 1, 1).also { it[400_012 + 3] = 19 }
        assertNull(assembler.consume(bad, 0, bad.size))
        assertEquals("slot1=19", assembler.lastInvalidReason)
        assertNull(assembler.consume(ByteArray(10), 0, 10))
        assertEquals(2L, assembler.invalidPackets)
        // A fresh sequence still assembles afterwards.
        assertNotNull(assemble(assembler, 40))
    }

    @Test
    fun outOfRangeEchoesAreNotPublished() {
        val assembler = Feature18Assembler()
        var frame: LatticeLidarFrame? = null
        // 20 codes are 11.7 mm, nearer than the 2 cm limit.
        for (p in 0 until 9) frame = assembler.consume(feature18Packet(p.toLong(), p * 2 + 1, 1, tofCode = 20), 0, 464_128)
        val result = Feature18Calibration.process(frame!!.feature18!!, null)
        assertTrue(result.summary.ranges.all { it.isNaN() })
        assertTrue(result.selectedEcho.all { it == (-1).toByte() })
    }
}
