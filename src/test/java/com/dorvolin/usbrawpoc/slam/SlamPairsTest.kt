package com.dorvolin.usbrawpoc.slam

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class SlamPairsTest {
    private val pool = SlamPixelPool()
    private fun gray(ns: Long) = SlamGray(ns, pool.acquire(4), 2, 2, pool::recycle)

    @Test
    fun pairsBothCamerasAndDropsUnmatchedStartupFrames() {
        val pairs = SlamPairs()
        assertNull(pairs.add(0, gray(1_000)))
        // Camera 1 starts a picture later: camera 0's first frame is closed and dropped.
        assertNull(pairs.add(1, gray(34_000)))
        assertEquals(1L, pairs.startupDiscarded)
        // The dropped frame's pixels went back to the pool and are reused.
        assertNull(pairs.add(0, gray(67_000)))
        assertEquals(2L, pool.allocations)
        val pair = pairs.add(1, gray(67_300))!!
        assertEquals(67_000L to 67_300L, pair.first.ns to pair.second.ns)
    }

    @Test
    fun afterTheFirstPairALossIsFatal() {
        val pairs = SlamPairs()
        pairs.add(0, gray(1_000))
        pairs.add(1, gray(1_000))
        pairs.add(0, gray(34_000))
        assertThrows(IllegalArgumentException::class.java) { pairs.add(1, gray(67_000)) }
        // Time must move forward per camera, across restarts too.
        pairs.restart()
        assertThrows(IllegalArgumentException::class.java) { pairs.add(0, gray(34_000)) }
    }
}
