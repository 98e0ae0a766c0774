package com.dorvolin.usbrawpoc.hand

import java.util.ArrayDeque
import kotlin.math.abs

/**
 * Pairs values from two cameras by timestamp using two bounded per-camera queues.
 * A value whose stamp is not newer than its camera's previous one is disposed. When the
 * queue heads are more than 1000 stamp units apart, the older head is disposed as unpaired.
 */
class HandPairing<T>(
    private val stamp: (T) -> Long,
    private val dispose: (T) -> Unit,
    private val capacity: Int = 4,
) : AutoCloseable {
    init { require(capacity in 1..8) }
    private val queues = Array(2) { ArrayDeque<T>() }
    private val previous = LongArray(2)
    var reordered = 0L
        private set
    var unpaired = 0L
        private set

    fun add(camera: Int, value: T): Pair<T, T>? {
        require(camera in queues.indices)
        val at = stamp(value)
        // previous starts at 0, so stamps of 0 or less are always dropped. A stamp equal to the
        // last one also counts as reordered.
        if (at <= previous[camera]) {
            reordered++
            dispose(value)
            return null
        }
        previous[camera] = at
        val queue = queues[camera]
        // A full queue drops its oldest value and counts it as unpaired.
        if (queue.size == capacity) {
            dispose(queue.removeFirst())
            unpaired++
        }
        queue.addLast(value)
        // Older heads are discarded until the two heads are within 1000 or a queue runs empty.
        // Each add returns at most one pair.
        while (queues.all(ArrayDeque<T>::isNotEmpty)) {
            val first = queues[0].first()
            val second = queues[1].first()
            if (abs(stamp(first) - stamp(second)) <= 1000L) {
                for (q in queues) q.removeFirst()
                return first to second
            }
            dispose(queues[if (stamp(first) < stamp(second)) 0 else 1].removeFirst())
            unpaired++
        }
        return null
    }

    /**
     * Queued values are disposed and counted as unpaired. Only the stamp baseline is cleared; the
     * counters keep their totals.
     */
    fun reset() {
        close()
        previous.fill(0L)
    }

    override fun close() {
        for (queue in queues) while (queue.isNotEmpty()) {
            dispose(queue.removeFirst())
            unpaired++
        }
    }
}
