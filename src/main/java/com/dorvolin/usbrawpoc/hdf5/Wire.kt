/*
 * Parses a protobuf wire-format buffer once, in the constructor, into a flat list of fields, and
 * answers lookups by field number from that list. Varint and fixed fields keep their decoded
 * value. Length-delimited fields keep only start and end offsets into data, so bytes and messages
 * copy slices only when asked. Nested messages are not parsed: a caller hands the bytes from
 * messages to a new Wire. Malformed input throws IllegalArgumentException from the constructor.
 */
package com.dorvolin.usbrawpoc.hdf5

/**
 * Reads one protobuf message in wire format. A field read as bytes, number or double gives its
 * last occurrence, or empty/0 when it is absent; messages gives every occurrence in order.
 */
class Wire(private val data: ByteArray) {
    /**
     * value is set for wire types 0, 1 and 5. start and end are set only for type 2 and are 0
     * otherwise.
     */
    private class Field(val number: Int, val type: Int, val value: Long, val start: Int, val end: Int)

    private val fields = ArrayList<Field>().also { out ->
        var position = 0
        /**
         * Base-128, low group first: each byte gives 7 bits and a set high bit means more bytes
         * follow. For example, 0x96 0x01 gives 0x16 + (1 shl 7) = 150.
         */
        fun varint(): Long {
            var result = 0L
            var shift = 0
            while (true) {
                require(position < data.size && shift < 64) { "protobuf varint truncated" }
                val byte = data[position++].toInt()
                result = result or ((byte and 0x7F).toLong() shl shift)
                if (byte and 0x80 == 0) return result
                shift += 7
            }
        }
        fun fixed(bytes: Int): Long {
            require(position + bytes <= data.size) { "protobuf fixed field truncated" }
            var result = 0L
            // Little-endian. The 0xFF mask stops a negative byte's sign extension from setting
            // higher bits.
            for (i in 0 until bytes) result = result or ((data[position + i].toLong() and 0xFF) shl (8 * i))
            position += bytes
            return result
        }
        while (position < data.size) {
            val key = varint()
            // The low 3 bits of the key are the wire type and the rest is the field number, so key
            // 0x0A is field 1, type 2.
            val number = (key ushr 3).toInt()
            when (val type = (key and 7).toInt()) {
                0 -> out += Field(number, type, varint(), 0, 0)
                1 -> out += Field(number, type, fixed(8), 0, 0)
                2 -> {
                    val length = varint()
                    // This check keeps the slice inside data before the Long is narrowed to Int.
                    require(length >= 0 && length <= data.size - position) { "protobuf length out of range" }
                    out += Field(number, type, 0, position, position + length.toInt())
                    position += length.toInt()
                }
                5 -> out += Field(number, type, fixed(4), 0, 0)
                else -> throw IllegalArgumentException("protobuf wire type $type not supported")
            }
        }
    }

    fun bytes(field: Int): ByteArray =
        fields.lastOrNull { it.number == field && it.type == 2 }?.let { data.copyOfRange(it.start, it.end) } ?: ByteArray(0)

    /**
     * Fixed fields return their raw bits here. Only double interprets type 1 as a floating value.
     */
    fun number(field: Int): Long = fields.lastOrNull { it.number == field && it.type != 2 }?.value ?: 0L

    fun double(field: Int): Double =
        fields.lastOrNull { it.number == field && it.type == 1 }?.let { java.lang.Double.longBitsToDouble(it.value) } ?: 0.0

    fun messages(field: Int): List<ByteArray> =
        fields.filter { it.number == field && it.type == 2 }.map { data.copyOfRange(it.start, it.end) }
}
