/*
 * Pairs frames from two cameras by timestamp. Each add queues one frame, and the two queue heads
 * are returned as a pair once they lie within 1000 ns of each other. Before the first pair, the
 * earlier unmatched head is closed and counted in startupDiscarded. After the first pair, any
 * mismatch throws until restart, which closes queued frames and re-enables startup discarding.
 */
package com.dorvolin.usbrawpoc.slam

import java.util.ArrayDeque
import kotlin.math.abs

class SlamPairs : AutoCloseable {
    private val queues = Array(2) { ArrayDeque<SlamGray>() }
    private val previous = LongArray(2)
    private var started = false
    var startupDiscarded = 0L
        private set

    fun add(camera: Int, frame: SlamGray): Pair<SlamGray, SlamGray>? {
        require(camera in queues.indices && frame.ns > previous[camera]) { "SLAM: 解码输出时间戳倒退" }
        previous[camera] = frame.ns
        val queue = queues[camera]
        // At most eight frames wait per camera, so a backlog on one side fails rather than
        // growing.
        require(queue.size < 8) { "SLAM: 双目配对积压" }
        require(queue.isEmpty() || frame.ns > queue.last.ns) { "SLAM: 解码输出时间戳倒退" }
        queue.addLast(frame)

        while (queues.all { it.isNotEmpty() }) {
            val left = queues[0].first
            val right = queues[1].first
            if (abs(left.ns - right.ns) <= 1_000L) {
                started = true
                queues.forEach { it.removeFirst() }
                // Only one pair comes back per call, so further matching heads stay queued for
                // later adds; returned frames are removed from the queues without being closed.
                return left to right
            }
            require(!started) { "SLAM: 双目丢帧或不同步，需重新初始化" }
            // 启动阶段丢弃较早的一帧，直到两路时间戳对齐。
            (if (left.ns < right.ns) queues[0] else queues[1])
                .removeFirst()
                .close()
            startupDiscarded++
        }
        return null
    }

    fun restart() {
        close()
        started = false
    }

    override fun close() {
        queues.forEach { queue -> while (queue.isNotEmpty()) queue.removeFirst().close() }
    }
}
