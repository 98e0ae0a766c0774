/*
 * Wraps one pooled buffer and gives it to the recycle callback at most once, because the atomic
 * flag makes repeated closes do nothing.
 */
package com.dorvolin.usbrawpoc.hand

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

class HandPixels internal constructor(
    val rgba: ByteBuffer,
    private val recycle: (ByteBuffer) -> Unit,
) : AutoCloseable {
    private val returned = AtomicBoolean(false)

    override fun close() {
        if (returned.compareAndSet(false, true)) recycle(rgba)
    }
}
