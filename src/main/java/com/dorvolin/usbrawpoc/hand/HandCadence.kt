package com.dorvolin.usbrawpoc.hand

import kotlin.math.round

class HandCadence {

    private var origin: Long? = null

    // Accepts every other slot of a 30 Hz grid anchored at the first timestamp.
    fun accepts(ns: Long): Boolean {
        val first = origin ?: ns.also { origin = it }
        // Rounds to the nearest 33.3 ms slot. At 30 ms after the origin this is slot 1, which is
        // dropped. At 70 ms it is slot 2, which is kept.
        val index = round((ns - first).toDouble() / (1_000_000_000.0 / 30.0)).toLong()
        return index % 2L == 0L
    }

    fun reset() {
        origin = null
    }
}
