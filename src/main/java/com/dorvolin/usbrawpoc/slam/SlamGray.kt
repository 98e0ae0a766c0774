package com.dorvolin.usbrawpoc.slam

import java.util.concurrent.atomic.AtomicBoolean

/** One camera's luma plane at sensor time ns; close hands the pixels back once, e.g. to SlamPixelPool. */
class SlamGray(
    val ns: Long,
    val pixels: ByteArray,
    val width: Int,
    val height: Int,
    private val release: (ByteArray) -> Unit,
) : AutoCloseable {
    private val closed = AtomicBoolean()

    override fun close() {
        if (closed.compareAndSet(false, true)) release(pixels)
    }
}
