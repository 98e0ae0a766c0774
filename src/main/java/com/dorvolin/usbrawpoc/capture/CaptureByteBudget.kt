package com.dorvolin.usbrawpoc.capture

/** Bounds the bytes waiting for the disk; a reservation that would pass the limit is refused. */
class CaptureByteBudget(private val limitBytes: Long = 256L * 1024 * 1024) {
    private var held = 0L

    /** An item larger than the whole budget is still let through when nothing else is held. */
    @Synchronized
    fun reserve(bytes: Long): Boolean {
        if (held > 0 && held + bytes > limitBytes) return false
        held += bytes
        return true
    }

    @Synchronized
    fun release(bytes: Long) {
        held = (held - bytes).coerceAtLeast(0L)
    }
}
