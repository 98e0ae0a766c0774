/*
 * Appends fields to an in-memory stream in call order. Each writer method returns the writer so
 * calls chain, and build returns everything written so far. A nested message is built by its own
 * writer and embedded as length-delimited bytes.
 */
package com.dorvolin.usbrawpoc.hdf5

import java.io.ByteArrayOutputStream

/** Writes one protobuf message in wire format, the counterpart of Wire. */
class WireWriter {
    private val out = ByteArrayOutputStream()

    private fun varint(value: Long) {
        var rest = value
        // Emits 7 bits per byte, low first, with the high bit set while bits remain. A negative
        // value takes ten bytes, because ushr shifts in zeros.
        while (rest and 0x7FL.inv() != 0L) {
            out.write(((rest and 0x7F) or 0x80).toInt())
            rest = rest ushr 7
        }
        out.write(rest.toInt())
    }

    fun number(field: Int, value: Long) = apply {
        // The key is the field number shifted left by 3, with wire type 0 in the low bits.
        varint((field shl 3).toLong())
        varint(value)
    }

    fun double(field: Int, value: Double) = apply {
        varint((field shl 3 or 1).toLong())
        val bits = java.lang.Double.doubleToLongBits(value)
        for (i in 0 until 8) out.write((bits ushr (8 * i)).toInt() and 0xFF)
    }

    fun bytes(field: Int, value: ByteArray) = apply {
        varint((field shl 3 or 2).toLong())
        varint(value.size.toLong())
        out.write(value)
    }

    fun message(field: Int, value: WireWriter) = bytes(field, value.build())

    fun build(): ByteArray = out.toByteArray()
}
