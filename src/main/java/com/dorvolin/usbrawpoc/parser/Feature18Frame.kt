/*
 * Holds one assembled frame as 18 raw slots of 28,812 bytes, together with a packet index, a host
 * timestamp in microseconds and an ordinal for each slot, and rejects inconsistent input in init.
 * Each slot holds a 4-byte big-endian slot number, 2,400 pixel records of 12 bytes and 8 status
 * bytes that carry temperature readings. Pixel features are decoded on first access and cached, as
 * are the calibration result and both temperature medians. recordingBytes and fromRecording
 * convert the frame to and from a fixed 518,862-byte little-endian layout, and fromRecording
 * passes the data through the same init checks.
 */
package com.dorvolin.usbrawpoc.parser

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** An assembled 18-slot LiDAR frame; the constructor verifies slot numbering and packet continuity. */
class Feature18Frame(
    val slots: ByteArray,
    val packetIndices: LongArray,
    val timestampsUs: LongArray,
    val ordinals: ByteArray,
    val intervalUs: Long = 0L,
    val recordedCalibrationHash: String? = null,
) {

    /**
     * A failed require throws IllegalArgumentException, so a constructed frame satisfies every
     * rule below.
     */
    init {
        require(slots.size == SLOTS * SLOT_BYTES)
        require(packetIndices.size == SLOTS && timestampsUs.size == SLOTS && ordinals.size == SLOTS)
        require(intervalUs >= 0)
        repeat(SLOTS) { slot ->
            val expectedStrip = slot + 1
            // Slot k must begin with the number k, and the last two of its 8 status bytes must be
            // zero.
            require(be32(slots, slot * SLOT_BYTES) == expectedStrip.toLong())
            require(slots[(expectedStrip * SLOT_BYTES) - 2].toInt() == 0)
            require(slots[(expectedStrip * SLOT_BYTES) - 1].toInt() == 0)
            // Packet indices are unsigned 32-bit values, which matches the wrap-around step
            // checked below.
            require(packetIndices[slot] in 0..0xFFFF_FFFFL)
            require(timestampsUs[slot] >= 0L)
            require(ordinals[slot] in 0..1)
            if (slot > 0) {
                val previous = slot - 1
                // Adjacent slots from one packet must have ordinals 0 then 1 and equal timestamps.
                // Otherwise the index must rise by 1 modulo 2^32 and the later slot must have
                // ordinal 0, so indices 0xFFFFFFFF then 0 pass.
                if (packetIndices[slot] == packetIndices[previous]) {
                    require(ordinals[slot].toInt() == ordinals[previous].toInt() + 1)
                    require(timestampsUs[slot] == timestampsUs[previous])
                } else {
                    require((packetIndices[slot] - packetIndices[previous]) and 0xFFFF_FFFFL == 1L)
                    require(ordinals[slot].toInt() == 0)
                }
            }
        }
    }

    /**
     * The frame's time and sequence come from the packet that delivered slot 18.
     */
    val timestampUs get() = timestampsUs.last()
    val frameIndex get() = packetIndices.last()

    /** Wraps this frame as a LatticeLidarFrame without raw shorts. */
    fun asLidarFrame() = LatticeLidarFrame(
        shorts = ShortArray(0),
        timestampNs = timestampUs * 1_000L,
        sequence = frameIndex,
        stripCount = SLOTS,
        feature18 = this,
    )

    /** A fresh frame over the same arrays, without the cached lazy results. */
    fun recordingSnapshot(): Feature18Frame = Feature18Frame(
        slots,
        packetIndices,
        timestampsUs,
        ordinals,
        intervalUs,
        recordedCalibrationHash,
    )

    /**
     * Counts the raw fields only: 18 * 28,812 + 36 * 8 + 18 = 518,922 bytes.
     */
    val rawStorageBytes get() =
        slots.size.toLong() + (packetIndices.size + timestampsUs.size) * 8L + ordinals.size

    /** Picks one of the two CoGH samples per pixel; an invalid choice yields 0. */
    internal fun selectedCogh(choice: ByteArray): ShortArray {
        // choice holds one byte per pixel; reading features here triggers the full decode on first
        // use.
        require(choice.size == PIXELS)
        val cogh = features.cogh
        return ShortArray(PIXELS) { pixel ->
            val codeSelection = choice[pixel].toInt()
            // A choice of 1 at pixel 5 reads cogh[11].
            if (codeSelection in 0..1) cogh[pixel * 2 + codeSelection] else 0
        }
    }

    /**
     * tof, cogh, energyCode and nt hold two samples for pixel p, at indices 2p and 2p+1; multishot
     * holds one value per pixel.
     */
    class Features {
        val tof = ShortArray(PIXELS * 2)
        val cogh = ShortArray(PIXELS * 2)
        val energyCode = ShortArray(PIXELS * 2)
        val nt = ByteArray(PIXELS * 2)
        val multishot = ShortArray(PIXELS)

        /** Energy code normalised by the pixel's multishot count; NaN when the count is not positive. */
        fun energy(index: Int): Float {
            val normalizer = multishot[index / 2].toInt()
            return if (normalizer > 0) {
                // index is a sample index, so both samples of pixel p share multishot[p]; a code
                // of 100 with multishot 24,000 gives 100 * 48,000 / 24,000 = 200.
                energyCode[index].toInt() * 48_000f / normalizer
            } else {
                Float.NaN
            }
        }
    }

    /**
     * Each lazy value is computed once, on first access, and then reused by this instance.
     */
    val features: Features by lazy { decode() }

    internal val result by lazy { Feature18Calibration.process(this) }
    val txTemperature: Float? by lazy { temperature(tx = true) }
    val rxTemperature: Float? by lazy { temperature(tx = false) }

    private fun decode(): Features {
        val features = Features()
        repeat(SLOTS) { slot ->
            val payloadOffset = slot * SLOT_BYTES + 4
            repeat(PIXELS_PER_SLOT) { local ->
                val record = payloadOffset + local * 12
                // The three big-endian words hold 96 bits. For sample 0, tof is word3 bits 18-31,
                // cogh is word3 bits 6-17, nt is word2 bits 22-28, and energy takes word2 bits
                // 29-31 as its low bits under word3 bits 0-5. For sample 1, tof is word2 bits
                // 8-21, cogh takes word1 bits 28-31 under word2 bits 0-7, energy is word1 bits
                // 19-27 and nt is word1 bits 12-18.
                val word1 = be32(slots, record)
                val word2 = be32(slots, record + 4)
                val word3 = be32(slots, record + 8)
                // Each slot fills a 10-row band of 2,400 pixels. Within a run of 30 records,
                // records 0-14 fill columns 0-2, 6-8, up to 24-26, and records 15-29 fill the
                // gaps, so record 16 lands in column 4. Ten runs form a 30-column block, and block
                // b starts at column 30b, so record 301 maps to column 31.
                val destination = slot * PIXELS_PER_SLOT + DESTINATION[local]
                val sample = destination * 2
                // Word1 bits 0-11 store half the count; doubling gives at most 8,190, which fits a
                // Short.
                features.multishot[destination] = ((word1 and 0xFFF) * 2L).toShort()
                features.tof[sample] = ((word3 ushr 18) and 0x3FFF).toShort()
                features.tof[sample + 1] = ((word2 ushr 8) and 0x3FFF).toShort()
                features.cogh[sample] = ((word3 ushr 6) and 0xFFF).toShort()
                features.cogh[sample + 1] = (((word1 ushr 28) or (word2 shl 4)) and 0xFFF).toShort()
                features.energyCode[sample] =
                    (((word2 ushr 29) or (word3 shl 3)) and 0x1FF).toShort()
                features.energyCode[sample + 1] = ((word1 ushr 19) and 0x1FF).toShort()
                features.nt[sample] = ((word2 ushr 22) and 0x7F).toByte()
                features.nt[sample + 1] = ((word1 ushr 12) and 0x7F).toByte()
            }
        }
        return features
    }

    /**
     * Takes the median across slots of one 16-bit little-endian status reading per slot: rx sits 8
     * bytes before the slot end, and tx 4 bytes after rx.
     */
    private fun temperature(tx: Boolean): Float? {
        val values = FloatArray(SLOTS)
        var itemCount = 0
        for (slot in 1..SLOTS) {
            val offset = slot * SLOT_BYTES - 8 + if (tx) 4 else 0
            val reading = (slots[offset].toInt() and 0xFF) or ((slots[offset + 1].toInt() and 0xFF) shl 8)
            // 0 and 0xFFFF mark an absent reading. tx keeps the upper 12 bits in sixteenths, so
            // 0x1900 gives 400 * 0.0625 = 25.0; rx is in tenths, so 253 gives 25.3.
            if (reading != 0 && reading != 0xFFFF) {
                val signed = reading.toShort()
                val value = if (tx) (signed.toInt() shr 4) * 0.0625f else signed / 10f
                // Readings outside -55..150 are discarded.
                if (value in -55f..150f) values[itemCount++] = value
            }
        }
        // Returns null when no slot gave a usable reading; an even count averages the middle pair,
        // so 20, 22, 24, 30 gives 23.
        if (itemCount == 0) return null
        values.sort(0, itemCount)
        val middle = itemCount / 2
        return if (itemCount % 2 == 1) values[middle] else 0.5f * (values[middle - 1] + values[middle])
    }

    /** Serialises the frame as a little-endian recording readable by fromRecording. */
    fun recordingBytes(): ByteArray {
        // The layout is magic, intervalUs, then a 4-byte index, an 8-byte timestamp and a 1-byte
        // ordinal for each slot, then all slot bytes; 12 + 18 * 13 + 518,616 = 518,862 fills
        // RECORDING_BYTES exactly.
        val output = ByteBuffer.allocate(RECORDING_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        output.putInt(MAGIC)
        output.putLong(intervalUs)
        repeat(SLOTS) { index ->
            output.putInt(packetIndices[index].toInt())
            output.putLong(timestampsUs[index])
            output.put(ordinals[index])
        }
        output.put(slots)
        return output.array()
    }

    companion object {
        const val WIDTH = 240
        const val HEIGHT = 180
        const val PIXELS = WIDTH * HEIGHT
        const val SLOTS = 18
        const val SLOT_BYTES = 28_812
        const val METRES_PER_CODE = 0.00058553123f
        const val RECORDING_BYTES = 4 + 8 + SLOTS * (4 + 8 + 1) + SLOTS * SLOT_BYTES

        // Maps the record order within a slot to pixel positions within that slot's 10-row band.
        private val DESTINATION = IntArray(PIXELS_PER_SLOT) { index ->
            (index / 300) * 30 +
                ((index % 300) / 30) * 240 +
                ((index % 15) / 3) * 6 +
                ((index % 30) / 15) * 3 +
                index % 3
        }
        /**
         * 2,400 pixels per slot, that is 10 rows of 240.
         */
        private const val PIXELS_PER_SLOT = PIXELS / SLOTS
        private const val MAGIC = 0x4138_3146 // Reads "F18A" when written little-endian
        internal const val PROFILE =
            "feature18_slots_be_v1;250ps;6000shots;timestamp=slot18_completion"

        /**
         * Throws IllegalArgumentException on a wrong size or magic value, and the constructor then
         * repeats every frame check.
         */
        fun fromRecording(bytes: ByteArray, calibrationHash: String? = null): Feature18Frame {
            require(bytes.size == RECORDING_BYTES)
            val input = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            require(input.int == MAGIC)
            val interval = input.long
            val packets = LongArray(SLOTS)
            val timestamps = LongArray(SLOTS)
            val ordinals = ByteArray(SLOTS)
            repeat(SLOTS) { index ->
                packets[index] = input.int.toLong() and 0xFFFF_FFFF
                timestamps[index] = input.long
                ordinals[index] = input.get()
            }
            // The remaining 518,616 bytes fill the slot buffer.
            val slots = ByteArray(SLOTS * SLOT_BYTES).also(input::get)
            return Feature18Frame(slots, packets, timestamps, ordinals, interval, calibrationHash)
        }

        /**
         * Reads an unsigned big-endian value, so the result lies in 0..0xFFFFFFFF and is never
         * negative.
         */
        internal fun be32(bytes: ByteArray, offset: Int): Long =
            ((bytes[offset].toLong() and 0xFF) shl 24) or
                ((bytes[offset + 1].toLong() and 0xFF) shl 16) or
                ((bytes[offset + 2].toLong() and 0xFF) shl 8) or
                (bytes[offset + 3].toLong() and 0xFF)
    }
}
