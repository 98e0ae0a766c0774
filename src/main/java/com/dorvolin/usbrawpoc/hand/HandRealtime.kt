package com.dorvolin.usbrawpoc.hand

/** Single source of the frame freshness and input size policy. */
object HandRealtime {
    /**
     * 100 ms in nanoseconds.
     */
    const val MAX_AGE_NS = 100_000_000L
    fun fresh(received: Long, now: Long): Boolean =
        received > 0 && now >= received && now - received <= MAX_AGE_NS

    const val INPUT_LONG_SIDE = 640

    /**
     * Requires receipt within 100 ms and decoding after receipt, no more than 5 ms ago.
     */
    fun admit(received: Long, decoded: Long, now: Long): Boolean =
        fresh(received, now) &&
            decoded >= received &&
            now >= decoded &&
            now - decoded <= 5_000_000L
}
