package com.dorvolin.usbrawpoc.parser

/**
 * Calls visit with each NAL's start-code position, header position and end, where the end is the
 * next start code or the payload end.
 */
private inline fun visitH264Nals(payload: ByteArray, visit: (Int, Int, Int) -> Unit) {
    var currentStart = -1
    var currentHeader = -1
    var index = 0
    while (index + 3 < payload.size) {
        val startCodeLength = when {
            payload[index] == 0.toByte() && payload[index + 1] == 0.toByte() && payload[index + 2] == 1.toByte() -> 3
            // Checked after the 3-byte form, which fails on 00 00 00 01 at this index.
            index + 4 < payload.size &&
                payload[index] == 0.toByte() && payload[index + 1] == 0.toByte() &&
                payload[index + 2] == 0.toByte() && payload[index + 3] == 1.toByte() -> 4
            else -> 0
        }
        if (startCodeLength > 0) {
            if (currentStart >= 0) visit(currentStart, currentHeader, index)
            currentStart = index
            currentHeader = index + startCodeLength
            index = currentHeader
        } else {
            index++
        }
    }
    if (currentStart >= 0) visit(currentStart, currentHeader, payload.size)
}

/** Small H.264 keyframe detector for Annex-B sample bytes. */
fun containsH264Idr(payload: ByteArray, offset: Int = 0, length: Int = payload.size - offset): Boolean {
    require(offset >= 0 && length >= 0 && offset <= payload.size - length)
    val end = offset + length
    var index = offset
    while (index + 3 < end) {
        val threeByteStart = payload[index] == 0.toByte() &&
            payload[index + 1] == 0.toByte() &&
            payload[index + 2] == 1.toByte()
        // The low 5 bits of the byte after a start code are nal_unit_type, and 5 is an IDR slice.
        // A 4-byte start code contains 00 00 01, so it matches too.
        if (threeByteStart && (payload[index + 3].toInt() and 0x1F) == 5) return true
        index++
    }
    return false
}

/**
 * Remembers the latest SPS and PPS of an Annex-B stream, so that a decoder can restart from any
 * unit that carries both.
 */
class H264ParameterSets {
    private var sps: ByteArray? = null
    private var pps: ByteArray? = null

    /** True when this unit carries both an SPS and a PPS; either one is remembered. */
    fun update(au: ByteArray): Boolean {
        var hasSps = false
        var hasPps = false
        visitH264Nals(au) { start, header, end ->
            when (au[header].toInt() and 0x1F) {
                7 -> { sps = au.copyOfRange(start, end); hasSps = true }
                8 -> { pps = au.copyOfRange(start, end); hasPps = true }
            }
        }
        return hasSps && hasPps
    }

    /** The unit led by the remembered SPS and PPS, as a freshly started decoder needs them. */
    fun forRestart(au: ByteArray): ByteArray {
        val output = java.io.ByteArrayOutputStream(au.size + 64)
        sps?.let(output::write)
        pps?.let(output::write)
        visitH264Nals(au) { start, header, end ->
            if ((au[header].toInt() and 0x1F) !in 7..8) output.write(au, start, end - start)
        }
        return output.toByteArray()
    }
}
