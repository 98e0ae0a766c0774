/*
 * Splits one fixed-size wire frame into a header and two eye images stored as packed MIPI RAW10,
 * then turns those images into 8-bit pixels for display. parseFrame checks the bounds and picks a
 * byte order for the header by looking for a two-byte marker at either of two offsets. It then
 * reads the frame index and timestamp and copies each eye's rows out of interleaved row pairs. The
 * conversion helpers either drop the two low bits or scale by a white point taken from a
 * histogram. No state is kept between calls, apart from the histogram and output buffers that
 * callers pass in.
 */
package com.dorvolin.usbrawpoc.parser

object UvcV1Eye {
    const val EYE_WIDTH = 400
    const val EYE_HEIGHT = 400
    const val EYE_LEFT = 0
    const val EYE_RIGHT = 1
    const val EYE_FPS = 120.0

    const val FRAME_BYTES = 464_128
    const val OFF_FRAME_IDX = 0
    const val OFF_CAM_TS = 4
    const val OFF_EYE = 12
    const val RAW10_GROUP_PIXELS = 4
    const val RAW10_GROUP_BYTES = 5

    /**
     * Four pixels take five bytes, so one row is 400*5/4 = 500 bytes, a row pair is 1000 and the
     * eye region is 400,000 bytes, starting 12 bytes into the frame.
     */
    val EYE_ROW_BYTES = EYE_WIDTH * RAW10_GROUP_BYTES / RAW10_GROUP_PIXELS
    val EYE_ROW_PAIR_BYTES = EYE_ROW_BYTES * 2
    val EYE_REGION_BYTES = EYE_ROW_PAIR_BYTES * EYE_HEIGHT
    private const val IMU_OFFSET_V1 = 464_020
    private const val IMU_OFFSET_LEGACY = 464_024

    const val SENSOR_EYE_LEFT = "eye_left"
    const val SENSOR_EYE_RIGHT = "eye_right"
    /**
     * Any index other than 0 or 1 throws IllegalStateException through error().
     */
    fun sensorId(eyeIndex: Int): String =
        when (eyeIndex) {
            EYE_LEFT -> SENSOR_EYE_LEFT
            EYE_RIGHT -> SENSOR_EYE_RIGHT
            else -> error("eyeIndex must be 0 or 1")
        }

    /**
     * applyBridge records which byte order the header was read with.
     */
    data class Header(val frameIndex: Long, val cameraTimestampUs: Long, val applyBridge: Boolean = false)
    data class Frame(val header: Header, val leftRaw10: ByteArray, val rightRaw10: ByteArray)

    fun parseFrame(wire: ByteArray, offset: Int = 0, length: Int = wire.size - offset): Frame? {
        /**
         * length is only compared against the minimum, while the offset check keeps every later
         * read of the frame inside wire.
         */
        if (length < FRAME_BYTES || offset < 0 || offset + FRAME_BYTES > wire.size) return null
        val header = resolveHeader(wire, offset) ?: return null
        val left = extractEyeRaw10(wire, offset, EYE_LEFT) ?: return null
        val right = extractEyeRaw10(wire, offset, EYE_RIGHT) ?: return null
        return Frame(header, left, right)
    }

    /**
     * Bridged markers are tested first, so if both byte orders show a marker the bridged order
     * wins. If neither shows one, the raw order is tried before the bridged one.
     */
    private fun resolveHeader(wire: ByteArray, offset: Int): Header? {
        val bridgedV1 = magicAt(wire, offset, IMU_OFFSET_V1, applyBridge = true)
        val bridgedLegacy = magicAt(wire, offset, IMU_OFFSET_LEGACY, applyBridge = true)
        val rawV1 = magicAt(wire, offset, IMU_OFFSET_V1, applyBridge = false)
        val rawLegacy = magicAt(wire, offset, IMU_OFFSET_LEGACY, applyBridge = false)
        return when {
            bridgedV1 || bridgedLegacy -> parseHeader(wire, offset, applyBridge = true)
            rawV1 || rawLegacy -> parseHeader(wire, offset, applyBridge = false)
            else ->
                parseHeader(wire, offset, applyBridge = false)
                    ?: parseHeader(wire, offset, applyBridge = true)
        }
    }

    // With the bridge applied, bytes are read in reversed order within each 4-byte word.
    private fun bridgedByte(wire: ByteArray, offset: Int, relative: Int, applyBridge: Boolean): Int {
        // The reversal is aligned to offset, not to absolute array positions: relative 0 reads
        // byte 3, 1 reads 2, 4 reads 7.
        val index = offset + if (applyBridge) relative xor 3 else relative
        return wire[index].toInt() and 0xFF
    }

    /**
     * A marker is the byte 0xEE followed by 0xFF, both read through the chosen byte order.
     */
    private fun magicAt(wire: ByteArray, offset: Int, relativeOffset: Int, applyBridge: Boolean): Boolean =
        bridgedByte(wire, offset, relativeOffset, applyBridge) == 0xEE &&
            bridgedByte(wire, offset, relativeOffset + 1, applyBridge) == 0xFF

    fun parseHeader(wire: ByteArray, offset: Int, applyBridge: Boolean): Header? {
        // Both fields are little-endian. The index fills 32 bits and stays non-negative, while all
        // 8 timestamp bytes fill the Long, so a set top bit gives a negative value.
        if (offset + OFF_EYE > wire.size) return null
        var frame = 0L
        repeat(4) { i ->
            frame = frame or (bridgedByte(wire, offset, OFF_FRAME_IDX + i, applyBridge).toLong() shl (i * 8))
        }
        var timestamp = 0L
        repeat(8) { i ->
            timestamp = timestamp or (bridgedByte(wire, offset, OFF_CAM_TS + i, applyBridge).toLong() shl (i * 8))
        }
        return Header(frame, timestamp, applyBridge = applyBridge)
    }

    /**
     * Each 1000-byte row pair holds the left row first and the right row second. Pixel bytes are
     * copied as stored, without the bridge mapping.
     */
    fun extractEyeRaw10(wire: ByteArray, offset: Int, eyeIndex: Int): ByteArray? {
        if (eyeIndex !in 0..1) return null
        val dataOffset = offset + OFF_EYE
        if (dataOffset + EYE_REGION_BYTES > wire.size) return null
        // 400*400/4*5 = 200,000 bytes, the same as 400 rows of 500.
        val out = ByteArray(EYE_WIDTH * EYE_HEIGHT / RAW10_GROUP_PIXELS * RAW10_GROUP_BYTES)
        var dst = 0
        val rowBase = eyeIndex * EYE_ROW_BYTES
        var src = dataOffset
        repeat(EYE_HEIGHT) {
            System.arraycopy(wire, src + rowBase, out, dst, EYE_ROW_BYTES)
            dst += EYE_ROW_BYTES
            src += EYE_ROW_PAIR_BYTES
        }
        return out
    }

    /**
     * Each group holds four high bytes, then one byte whose bits 2i..2i+1 are pixel i's low bits.
     * For example b0=0x80 with lsb=0x03 gives (128<<2)|3 = 515.
     */
    fun unpackMipiRaw10(packed: ByteArray, width: Int = EYE_WIDTH, height: Int = EYE_HEIGHT): IntArray {
        require(width > 0 && height > 0 && width % RAW10_GROUP_PIXELS == 0)
        val expectedSize = width * height * RAW10_GROUP_BYTES / RAW10_GROUP_PIXELS
        require(packed.size == expectedSize) { "RAW10 size=${packed.size}, expected=$expectedSize" }
        val out = IntArray(width * height)
        var src = 0
        var dst = 0
        repeat(packed.size / RAW10_GROUP_BYTES) {
            val b0 = packed[src].toInt() and 0xFF
            val b1 = packed[src + 1].toInt() and 0xFF
            val b2 = packed[src + 2].toInt() and 0xFF
            val b3 = packed[src + 3].toInt() and 0xFF
            val lsb = packed[src + 4].toInt() and 0xFF
            src += RAW10_GROUP_BYTES
            out[dst++] = (b0 shl 2) or (lsb and 0x03)
            out[dst++] = (b1 shl 2) or ((lsb shr 2) and 0x03)
            out[dst++] = (b2 shl 2) or ((lsb shr 4) and 0x03)
            out[dst++] = (b3 shl 2) or ((lsb shr 6) and 0x03)
        }
        return out
    }

    /**
     * Shifting by two keeps the top 8 of 10 bits, so 515 becomes 128.
     */
    fun mono10ToMono8(mono10: IntArray): ByteArray =
        ByteArray(mono10.size) { i -> ((mono10[i] ushr 2) and 0xFF).toByte() }

    /**
     * The four high bytes of each group already hold the top 8 bits, so copying them and skipping
     * the fifth byte gives the same result as unpacking and then shifting.
     */
    fun packedToMono8(packed: ByteArray): ByteArray {
        val expected = EYE_WIDTH * EYE_HEIGHT / RAW10_GROUP_PIXELS * RAW10_GROUP_BYTES
        require(packed.size == expected) { "RAW10 size=${packed.size}, expected=$expected" }
        val out = ByteArray(EYE_WIDTH * EYE_HEIGHT)
        var src = 0
        var dst = 0
        while (src < packed.size) {
            out[dst++] = packed[src]
            out[dst++] = packed[src + 1]
            out[dst++] = packed[src + 2]
            out[dst++] = packed[src + 3]
            src += RAW10_GROUP_BYTES
        }
        return out
    }

    /**
     * This is the lowest white point allowed, which keeps the scaling divisor at 64 or above.
     */
    const val MIN_DISPLAY_WHITE_POINT = 64

    fun robustWhitePoint(packed: ByteArray, clipTopPixels: Int = 160): Int =
        robustWhitePoint(packed, IntArray(1024), clipTopPixels)

    // Returns the highest 10-bit level left after skipping the clipTopPixels brightest pixels.
    internal fun robustWhitePoint(packed: ByteArray, histogram: IntArray, clipTopPixels: Int = 160): Int {
        val expectedSize = EYE_WIDTH * EYE_HEIGHT / RAW10_GROUP_PIXELS * RAW10_GROUP_BYTES
        require(packed.size == expectedSize) { "RAW10 size=${packed.size}, expected=$expectedSize" }
        require(histogram.size == 1024)
        // Clearing the buffer lets callers reuse it without carrying over earlier counts.
        histogram.fill(0)
        var src = 0
        while (src < packed.size) {
            val lsb = packed[src + 4].toInt() and 0xFF
            for (i in 0 until RAW10_GROUP_PIXELS) {
                val high = packed[src + i].toInt() and 0xFF
                val low = (lsb ushr (i * 2)) and 0x03
                histogram[(high shl 2) or low]++
            }
            src += RAW10_GROUP_BYTES
        }
        // The clamp leaves at least one of the 160,000 pixels unskipped. With 160 to skip: if
        // level 1023 holds 100 pixels, 60 remain, and if level 1022 holds 70, then 60 < 70 and
        // 1022 is returned.
        var remaining = clipTopPixels.coerceIn(0, EYE_WIDTH * EYE_HEIGHT - 1)
        for (value in 1023 downTo 0) {
            val count = histogram[value]
            if (remaining < count) return value.coerceAtLeast(MIN_DISPLAY_WHITE_POINT)
            remaining -= count
        }
        return MIN_DISPLAY_WHITE_POINT
    }

    fun packedToScaledMono8(
        packed: ByteArray,
        whitePoint: Int,
        out: ByteArray = ByteArray(EYE_WIDTH * EYE_HEIGHT),
    ): ByteArray {
        val expectedSize = EYE_WIDTH * EYE_HEIGHT / RAW10_GROUP_PIXELS * RAW10_GROUP_BYTES
        require(packed.size == expectedSize) { "RAW10 size=${packed.size}, expected=$expectedSize" }
        // Levels up to the white point map to 0..255 with rounding, and levels above it saturate.
        // With white 512: level 256 gives (65280+256)/512 = 128, and level 600 gives 255.
        val clippedWhite = whitePoint.coerceIn(MIN_DISPLAY_WHITE_POINT, 1023)
        // out may be a larger, reused buffer. Only its first 160,000 bytes are written.
        require(out.size >= EYE_WIDTH * EYE_HEIGHT)
        val lut = ByteArray(1024) { value ->
            ((value.coerceAtMost(clippedWhite) * 255 + clippedWhite / 2) / clippedWhite).toByte()
        }
        var src = 0
        var dst = 0
        while (src < packed.size) {
            val lsb = packed[src + 4].toInt() and 0xFF
            for (i in 0 until RAW10_GROUP_PIXELS) {
                val high = packed[src + i].toInt() and 0xFF
                val low = (lsb ushr (i * 2)) and 0x03
                out[dst++] = lut[(high shl 2) or low]
            }
            src += RAW10_GROUP_BYTES
        }
        return out
    }

    /**
     * This checks every sampleStep-th byte and returns true once 8 of them exceed 4. With the
     * default step of 64, which is not a multiple of 5, the sampled bytes include both high bytes
     * and packed low-bit bytes.
     */
    fun hasSignal(packed: ByteArray, sampleStep: Int = 64): Boolean {
        if (packed.isEmpty()) return false
        var bright = 0
        var index = 0
        while (index < packed.size) {
            if ((packed[index].toInt() and 0xFF) > 4) {
                bright += 1
                if (bright >= 8) return true
            }
            index += sampleStep
        }
        return false
    }
}
