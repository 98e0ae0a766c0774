/*
 * Lends direct little-endian buffers of one fixed frame size, creating them lazily up to the
 * capacity and wrapping each in a HandPixels whose close hands it back through recycle. All state
 * changes are synchronized. After close, idle buffers are dropped and later returns only lower the
 * lease count.
 */
package com.dorvolin.usbrawpoc.hand

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.ArrayDeque

internal class HandPixelPool(
    private val bytesPerFrame: Int,
    private val capacity: Int = 6,
) : AutoCloseable {
    init {
        require(bytesPerFrame in 4..6_553_600)
        require(capacity in 2..8)
    }

    private val idle = ArrayDeque<ByteBuffer>()
    var allocated = 0
        private set
    var leased = 0
        private set
    private var closed = false

    @Synchronized
    fun acquire(): HandPixels? {
        // Returns null instead of blocking when closed or when every allocated buffer is leased;
        // callers must handle that.
        if (closed || idle.isEmpty() && allocated == capacity) return null
        val buffer = if (idle.isNotEmpty()) idle.removeFirst() else {
            allocated += 1
            ByteBuffer.allocateDirect(bytesPerFrame).order(ByteOrder.LITTLE_ENDIAN)
        }
        leased += 1
        buffer.clear()
        return HandPixels(buffer, ::recycle)
    }

    @Synchronized
    private fun recycle(buffer: ByteBuffer) {
        // Fails if there are more returns than leases.
        check(--leased >= 0)
        if (!closed) idle.addLast(buffer)
    }

    @Synchronized
    override fun close() {
        closed = true
        idle.clear()
    }
}
