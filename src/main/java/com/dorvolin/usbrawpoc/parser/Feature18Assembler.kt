/*
 * Rebuilds one 18-slot frame from a stream of 464,128-byte packets, each holding up to two
 * consecutive slots near its end, plus a packet index, a 64-bit host timestamp and trailing IMU
 * records. consume first validates the whole packet layout. It then copies accepted slots into
 * reusable buffers in slot order and returns a Feature18Frame snapshot when slot 18 arrives. An
 * invalid packet, an empty packet, a gap in the 32-bit packet index or an out-of-order slot drops
 * the partial frame through discard, which updates the loss counters. diagnostic reports
 * lastInvalidReason, so it describes the packet that consume rejected most recently.
 */
package com.dorvolin.usbrawpoc.parser

/** Reconstructs an 18-slot LiDAR frame from fixed-size device packets. */
class Feature18Assembler {
    /**
     * Counts partial frames that discard dropped before they reached 18 slots.
     */
    var incompleteFrames = 0L
        private set
    /**
     * Counts the slots that dropped frames still lacked; discarding with used = 5 adds 18 - 5 =
     * 13.
     */
    var missingStrips = 0L
        private set
    /**
     * Counts packets that fail a size or layout check; empty packets are counted only in
     * emptyPackets.
     */
    var invalidPackets = 0L
        private set
    var emptyPackets = 0L
        private set
    /**
     * Holds the reason for the most recent rejection until the next rejection or reset, so it can
     * be stale after accepted packets.
     */
    var lastInvalidReason = ""
        private set

    /**
     * Assembly buffer: slot n (1-based) occupies bytes (n-1) * 28,812 up to n * 28,812, copied
     * verbatim with its leading slot number and its trailing status bytes.
     */
    private val slots = ByteArray(Feature18Frame.SLOTS * Feature18Frame.SLOT_BYTES)
    /**
     * Per-slot packet index, host timestamp and position within the packet (0 first, 1 second),
     * filled in step with slots.
     */
    private val indices = LongArray(Feature18Frame.SLOTS)
    private val stamps = LongArray(Feature18Frame.SLOTS)
    private val ordinals = ByteArray(Feature18Frame.SLOTS)
    /**
     * Number of slots held so far; the next acceptable slot number is used + 1.
     */
    private var used = 0
    /**
     * Host timestamp of the last completed frame, or 0 before any frame completes; used to derive
     * intervalUs.
     */
    private var previousCompletion = 0L
    /**
     * Index of the last accepted non-empty packet; null after an invalid or empty packet, which
     * skips the continuity check for the next packet.
     */
    private var previous: Long? = null

    /**
     * The buffers are not zeroed, because used = 0 makes each later slot overwrite its region
     * before it is read.
     */
    fun reset() {
        incompleteFrames = 0
        missingStrips = 0
        invalidPackets = 0
        emptyPackets = 0
        used = 0
        previous = null
        previousCompletion = 0
        lastInvalidReason = ""
    }

    /**
     * Does nothing when no slots are held, so callers can invoke it unconditionally.
     */
    private fun discard() {
        if (used > 0) {
            incompleteFrames++
            missingStrips += Feature18Frame.SLOTS - used
        }
        used = 0
    }

    /** Validates one fixed-size packet; returns a frame once all 18 slots have arrived in order. */
    fun consume(wire: ByteArray, offset: Int, length: Int): LatticeLidarFrame? {
        // Writing the bound as offset > wire.size - length keeps offset + length from overflowing
        // Int; any other packet size is rejected.
        if (offset < 0 || length != PACKET_BYTES || offset > wire.size - length) {
            discard()
            previous = null
            invalidPackets++
            lastInvalidReason = "length=$length offset=$offset"
            return null
        }
        val slot1 = wire.be32(offset + STRIP1_OFFSET)
        val slot2 = wire.be32(offset + STRIP2_OFFSET)
        // The timestamp is two big-endian 32-bit words, low word at +4 and high word at +8; a set
        // top bit in the high word makes it negative, which is rejected below as timestamp_sign.
        val hostStamp = wire.be32(offset + 4) or (wire.be32(offset + 8) shl 32)
        // A packet counts as empty only when both slot numbers and both slot payloads are zero;
        // the 8 status bytes at the end of each slot are not checked here.
        val emptySlots = slot1 == 0L && slot2 == 0L &&
            wire.allZero(offset + STRIP1_OFFSET + 4, offset + STRIP1_STATUS_BYTE) &&
            wire.allZero(offset + STRIP2_OFFSET + 4, offset + STRIP2_STATUS_BYTE)
        // Checks run in order and the first failure wins. slot2 must follow slot1 cyclically, so
        // slot1 = 18 allows only slot2 = 1 (18 % 18 + 1 = 1). The last two status bytes of each
        // slot must be zero, as must the span from the end of slot 2 through the 8 tail bytes, and
        // the payload of an unused slot 2.
        var invalidReason = when {
            !emptySlots && (slot1 !in 1..Feature18Frame.SLOTS.toLong()) -> "slot1=$slot1"
            slot2 != 0L && slot2 != slot1 % Feature18Frame.SLOTS + 1 -> "slot2=$slot2 after=$slot1"
            !wire.allZero(offset + STRIP1_STATUS_BYTE + 6, offset + STRIP2_OFFSET) -> "status1_reserved"
            !wire.allZero(offset + STRIP2_STATUS_BYTE + 6, offset + STRIP2_STATUS_BYTE + 8) -> "status2_reserved"
            !wire.allZero(offset + STRIP2_STATUS_BYTE + 8, offset + IMU_DATA_OFFSET + TAIL_BYTES) -> "padding"
            slot2 == 0L && !wire.allZero(offset + STRIP2_OFFSET + 4, offset + STRIP2_STATUS_BYTE) -> "empty_slot_payload"
            hostStamp < 0 -> "timestamp_sign"
            else -> ""
        }
        if (invalidReason.isEmpty()) {
            // Each IMU record must start with the EE FF marker or be entirely zero.
            for (sampleIndex in 0 until IMU_PROBE_SAMPLES) {
                // Probes 4 records of 26 bytes, covering IMU bytes 0 to 103, which run up to the
                // end of the packet.
                val sampleOffset = sampleIndex * IMU_BYTES_PER_SAMPLE
                val hasSignature = imuByte(wire, offset, sampleOffset) == 0xEE &&
                    imuByte(wire, offset, sampleOffset + 1) == 0xFF
                if (!hasSignature && (sampleOffset until sampleOffset + IMU_BYTES_PER_SAMPLE)
                        .any { imuByte(wire, offset, it) != 0 }
                ) {
                    invalidReason = "imu_record=$sampleIndex"
                    break
                }
            }
        }
        if (invalidReason.isNotEmpty()) {
            discard()
            previous = null
            invalidPackets++
            lastInvalidReason = invalidReason
            return null
        }
        // An empty packet must still pass the layout checks above; it ends any partial frame and
        // breaks continuity as an invalid packet does, but it is counted separately.
        if (emptySlots) {
            emptyPackets++
            discard()
            previous = null
            return null
        }
        val packetIndex = wire.be32(offset)
        // The index must rise by exactly 1 modulo 2^32, so 0xFFFFFFFF followed by 0 is continuous;
        // after a gap, used is 0, so only a slot 1 in this packet can be kept.
        if (previous?.let { (packetIndex - it) and 0xFFFF_FFFFL != 1L } == true) discard()
        previous = packetIndex

        var frame: LatticeLidarFrame? = null
        // Slot 1 always starts a new frame; any out-of-order slot drops the partial frame.
        for (local in 0 until if (slot2 == 0L) 1 else 2) {
            val slot = if (local == 0) slot1.toInt() else slot2.toInt()
            // Discarding on slot 1 counts an unfinished frame as incomplete and restarts assembly
            // at used = 0.
            if (slot == 1) discard()
            // A mismatch drops the partial frame and skips this slot. With slot1 = 18 and slot2 =
            // 1, completing slot 18 resets used, so slot 1 opens the next frame.
            if (slot != used + 1) {
                discard()
                continue
            }
            val source = offset + STRIP1_OFFSET + local * Feature18Frame.SLOT_BYTES
            System.arraycopy(
                wire,
                source,
                slots,
                used * Feature18Frame.SLOT_BYTES,
                Feature18Frame.SLOT_BYTES,
            )
            indices[used] = packetIndex
            stamps[used] = hostStamp
            // Feature18Frame requires two slots that share a packet index to carry ordinals 0 then
            // 1.
            ordinals[used] = local.toByte()
            used++
            if (used == Feature18Frame.SLOTS) {
                // The interval is the host-timestamp gap between completions, or 0 for the first
                // frame or when time did not advance; completions at 1,000 and 34,333 give 33,333.
                val interval = if (previousCompletion > 0L && hostStamp > previousCompletion) {
                    hostStamp - previousCompletion
                } else {
                    0L
                }
                // Snapshot copies so the frame outlives the reused assembly buffers.
                frame = Feature18Frame(
                    slots.copyOf(),
                    indices.copyOf(),
                    stamps.copyOf(),
                    ordinals.copyOf(),
                    interval,
                ).asLidarFrame()
                // Remembered so that the next completed frame can compute its interval.
                previousCompletion = hostStamp
                used = 0
            }
        }
        return frame
    }

    private fun ByteArray.be32(offset: Int): Long =
        Feature18Frame.be32(this, offset)

    private fun ByteArray.allZero(from: Int, until: Int): Boolean {
        for (position in from until until) if (get(position).toInt() != 0) return false
        return true
    }

    // IMU bytes are stored with their order reversed inside each 32-bit word.
    private fun imuByte(wire: ByteArray, packetOffset: Int, imuByteIndex: Int): Int {
        val imuStart = packetOffset + IMU_DATA_OFFSET
        // IMU records start after 8 tail bytes; xor 3 swaps positions 0 and 3 and positions 1 and
        // 2 in each 4-byte group, so record byte 0 is read from packet offset 464,027.
        return wire[imuStart + TAIL_BYTES + (imuByteIndex xor 3)].toInt() and 0xFF
    }

    private fun ByteArray.hexDump(packetOffset: Int, start: Int, byteCount: Int): String {
        return (0 until byteCount).joinToString("") { relative ->
            "%02x".format(this[packetOffset + start + relative].toInt() and 0xFF)
        }
    }

    /** Bounded reject reason for logs; touches only diagnostic byte ranges, never payload pixels. */
    fun diagnostic(wire: ByteArray, offset: Int, length: Int): String {
        // For a packet of the wrong size or position no bytes are read, and only the stored reason
        // is returned.
        if (offset < 0 || length != PACKET_BYTES || offset > wire.size - length) {
            return "LiDAR rejected: $lastInvalidReason"
        }
        // Finds the first nonzero byte of the padding span, as an offset from the packet start, or
        // -1 when every byte there is zero.
        val paddingAt = (STRIP2_STATUS_BYTE + 8 until IMU_DATA_OFFSET + TAIL_BYTES).firstOrNull { position ->
            wire[offset + position].toInt() != 0
        } ?: -1
        // Dumps the 12 header bytes, each slot number, the 8 status bytes of each slot, and 32
        // stored bytes from IMU_DATA_OFFSET, which cover the 8 tail bytes and the first 24 IMU
        // bytes.
        return "LiDAR rejected: $lastInvalidReason" +
            " header=${wire.hexDump(offset, 0, 12)}" +
            " slot1=${wire.hexDump(offset, STRIP1_OFFSET, 4)}" +
            " status1=${wire.hexDump(offset, STRIP1_STATUS_BYTE, 8)}" +
            " slot2=${wire.hexDump(offset, STRIP2_OFFSET, 4)}" +
            " status2=${wire.hexDump(offset, STRIP2_STATUS_BYTE, 8)}" +
            " paddingAt=$paddingAt" +
            " imuTail=${wire.hexDump(offset, IMU_DATA_OFFSET, 32)}"
    }

    companion object {
        // Fixed offsets in the 464,128-byte device payload.
        private const val PACKET_BYTES = 464_128
        private const val STRIP1_OFFSET = 400_012
        /**
         * Each slot ends with 8 status bytes; the two *_STATUS_BYTE offsets point at the first of
         * them.
         */
        private const val STRIP1_STATUS_BYTE = STRIP1_OFFSET + Feature18Frame.SLOT_BYTES - 8
        private const val STRIP2_OFFSET = STRIP1_OFFSET + Feature18Frame.SLOT_BYTES
        private const val STRIP2_STATUS_BYTE = STRIP2_OFFSET + Feature18Frame.SLOT_BYTES - 8
        /**
         * IMU_DATA_OFFSET + TAIL_BYTES + 4 * 26 = 464,128, so the probed records end exactly at
         * the end of the packet.
         */
        private const val IMU_DATA_OFFSET = 464_016
        private const val TAIL_BYTES = 8
        private const val IMU_PROBE_SAMPLES = 4
        private const val IMU_BYTES_PER_SAMPLE = 26

    }
}
