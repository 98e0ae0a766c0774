/*
 * Wraps a native HDF5 handle and sends every call through one lock on the Hdf5Native object, so
 * native calls from all open files run one at a time. A zero handle means closed: access rejects
 * it, and close sets it. The companion helpers pack arrays into little-endian 8-byte values for
 * append, and longs reverses that on read.
 */
package com.dorvolin.usbrawpoc.hdf5

import java.io.Closeable
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

class Hdf5File(file: File, write: Boolean = false) : Closeable {
    /**
     * The handle is opened under the same lock as every later call.
     */
    private var handle = synchronized(Hdf5Native) {
        Hdf5Native.open(file.absolutePath, write)
    }

    companion object {
        const val SCHEMA = "oto.hdf5.v1.draft"

        fun isHdf5(file: File) =
            file.extension.lowercase() in setOf("h5", "hdf5")
        /**
         * Each value takes 8 bytes, so [1, 2] becomes 16 bytes and an empty array gives an empty
         * result.
         */
        fun integers(values: LongArray): ByteArray {
            val result = ByteBuffer.allocate(values.size * 8)
                .order(ByteOrder.LITTLE_ENDIAN)
            for (value in values) {
                result.putLong(value)
            }
            return result.array()
        }

        fun doubles(values: DoubleArray): ByteArray {
            val result = ByteBuffer.allocate(values.size * 8)
                .order(ByteOrder.LITTLE_ENDIAN)
            for (value in values) {
                result.putDouble(value)
            }
            return result.array()
        }
    }

    /**
     * The lock is held for the whole native call, so close cannot clear the handle while a call is
     * using it. After close, every call throws IllegalStateException.
     */
    private inline fun <T> access(block: (Long) -> T): T =
        synchronized(Hdf5Native) {
            val value = handle
            check(value != 0L) { "HDF5 file closed" }
            block(value)
        }

    fun attr(group: String, key: String, value: String? = null) =
        access { Hdf5Native.attribute(it, group, key, value) }

    fun shape(path: String) = access { Hdf5Native.describe(it, path) }
    fun create(path: String, type: Int, width: Int = 1) =
        access { Hdf5Native.create(it, path, type, width) }
    fun append(path: String, bytes: ByteArray, count: Int = 1) =
        access { Hdf5Native.append(it, path, bytes, count) }
    fun read(path: String, row: Long, count: Int = 1) =
        access { Hdf5Native.read(it, path, row, count) }

    /**
     * Integer division drops trailing bytes that do not fill 8, so 20 bytes decode to 2 longs. In
     * the byte case, masking with 255 turns the byte -1 into 255.
     */
    fun longs(path: String, row: Long, count: Int = 1): LongArray {
        val bytes = read(path, row, count)
        // A leading shape value of 3 marks a dataset of single unsigned bytes.
        if (shape(path).firstOrNull() == 3L) {
            return LongArray(bytes.size) { bytes[it].toLong() and 255 }
        }
        val buffer = ByteBuffer.wrap(bytes)
            .order(ByteOrder.LITTLE_ENDIAN)
        return LongArray(buffer.remaining() / 8) { buffer.long }
    }

    /**
     * A second close sees 0 and does nothing. The handle is cleared before the native close, so
     * later calls fail even if that close throws.
     */
    override fun close() {
        synchronized(Hdf5Native) {
            if (handle != 0L) {
                val current = handle
                handle = 0
                Hdf5Native.close(current)
            }
        }
    }
}
