/*
 * Reuses byte arrays. acquire returns an idle array of exactly the requested size or allocates a
 * new one and counts it. recycle keeps arrays only while open and below capacity. close drops the
 * idle arrays, and all three methods lock the pool.
 */
package com.dorvolin.usbrawpoc.slam

import java.util.ArrayDeque

class SlamPixelPool(private val capacity: Int = 8) : AutoCloseable {
    private val idle = ArrayDeque<ByteArray>()
    private var closed = false
    var allocations = 0L
        private set

    @Synchronized
    fun acquire(size: Int): ByteArray {
        check(!closed)
        val iterator = idle.iterator()
        while (iterator.hasNext()) {
            val buffer = iterator.next()
            if (buffer.size == size) {
                iterator.remove()
                return buffer
            }
        }
        allocations++
        return ByteArray(size)
    }

    @Synchronized
    fun recycle(bytes: ByteArray) {
        if (!closed && idle.size < capacity) idle.addLast(bytes)
    }

    @Synchronized
    override fun close() {
        closed = true
        idle.clear()
    }
}
