package com.dorvolin.usbrawpoc.capture

import java.util.concurrent.atomic.AtomicLong

/** Live figures of the capture pipeline: the disk queue and how long its stages take. */
class CapturePipelineMetrics {
    /** Count, total and worst of one stage's durations, in microseconds. */
    class Timing {
        val count = AtomicLong()
        val totalUs = AtomicLong()
        val maxUs = AtomicLong()

        fun note(us: Long) {
            count.incrementAndGet()
            totalUs.addAndGet(us)
            maxUs.accumulateAndGet(us, ::maxOf)
        }
    }

    @Volatile var diskQueueDepth = 0
        private set
    val mcapWrite = Timing()
    val eyeEnqueue = Timing()

    fun setDiskQueueDepth(depth: Int) {
        diskQueueDepth = depth
    }

    fun noteMcapWriteUs(us: Long) = mcapWrite.note(us)
}
