/*
 * Places camera-frame hand poses into world coordinates by matching their timestamps against
 * buffered world poses. It then applies the current trail corrections and keeps both the raw and
 * the corrected latest result. World poses arrive through offer and hand frames through snapshot,
 * which reuses the last result whenever no new match can be made. Every method that touches the
 * buffer or results is synchronized, and the volatile counters can be read from other threads.
 */
package com.dorvolin.usbrawpoc.hand

import com.dorvolin.usbrawpoc.slam.SlamTrailCorrections

import java.util.ArrayDeque
import kotlin.math.abs

class HandWorldJoin(private val calibration: HandCalibration) {
    /**
     * Holds at most 90 world poses in ascending ns order, which offer maintains.
     */
    private val poses = ArrayDeque<HandWorldPose>()

    @Volatile
    var matched = 0L
        private set

    @Volatile
    var bothHands = 0L
        private set

    @Volatile
    var late = 0L
        private set
    private var last: WorldHands? = null
    /**
     * The uncorrected last result, kept so that setCorrections can recompute last without new
     * input.
     */
    private var lastRaw: WorldHands? = null
    private var corrections = SlamTrailCorrections.IDENTITY
    /**
     * Scratch output for correctedPoint. Every caller runs under this object's lock.
     */
    private val mapped = FloatArray(3)

    // Bumped whenever the map is reset or its corrections change.
    private var generation = 0L
    private var lastLateNs = 0L

    @Synchronized
    fun resetMap() {
        poses.clear()
        last = null
        lastRaw = null
        corrections = SlamTrailCorrections.IDENTITY
        generation += 1L
    }

    @Synchronized
    fun setCorrections(value: SlamTrailCorrections) {
        corrections = value
        generation += 1L
        // Re-applies the new corrections to the last raw frame and stamps it with the new
        // generation.
        last = lastRaw?.let { corrected(it) }
    }

    private fun corrected(raw: WorldHands): WorldHands {
        // Identity corrections only stamp the current generation onto a copy.
        if (corrections === SlamTrailCorrections.IDENTITY) {
            return raw.copy(generation = generation)
        }
        val camera = correctedPoint(raw, raw.camera)
        val correctedPoses = raw.poses.map { pose ->
            pose.copy(
                joints = pose.joints.map { joint ->
                    correctedPoint(
                        raw, joint,
                        if (pose.sourceNs > 0L) pose.sourceNs else raw.ns
                    )
                })
        }
        return raw.copy(
            poses = correctedPoses,
            camera = camera,
            right = correctedPoint(raw, raw.camera + raw.right).minus(camera),
            forward = correctedPoint(raw, raw.camera + raw.forward).minus(camera),
            generation = generation,
        )
    }

    private fun correctedPoint(hands: WorldHands, v: V3, ns: Long = hands.ns): V3 {
        corrections.transform(ns, v.x.toFloat(), v.y.toFloat(), v.z.toFloat(), mapped)
        return V3(
            mapped[0].toDouble(),
            mapped[1].toDouble(),
            mapped[2].toDouble()
        )
    }

    @Synchronized
    fun offer(pose: HandWorldPose) {
        // Only strictly newer poses are kept; a repeated or older timestamp is dropped. At most 90 are held.
        if (poses.isEmpty() || pose.ns > poses.last.ns) {
            if (poses.size == 90) {
                poses.removeFirst()
            }
            poses.addLast(pose)
        }
    }

    @Synchronized
    fun snapshot(
        hand: HandDisplay?,
        now: Long,
    ): WorldHands? {
        // A null hand, a hand timestamp already shown, or no world pose within 1000 ns all return
        // the previous result.
        if (hand == null) return last
        if (last?.ns == hand.ns) return last
        val candidate = poses.firstOrNull { abs(it.ns - hand.ns) <= 1000L } ?: return last
        if (!HandRealtime.fresh(hand.received, now)) {
            // A stale hand frame is counted as late once per hand timestamp, however often it is
            // offered.
            if (lastLateNs != hand.ns) {
                late += 1
                lastLateNs = hand.ns
            }
            return last
        }
        val world =
            hand.poses.mapNotNull { pose ->
                val pair = if (pose.sourceNs > 0 && pose.sourceNs != hand.ns) {
                    poses.firstOrNull { abs(it.ns - pose.sourceNs) <= 1000L } ?: return@mapNotNull null
                } else {
                    candidate
                }
                // Joints go from camera 1 to the IMU through the calibration, then into the world
                // through the matched pose.
                pose.copy(joints = pose.joints.map { pair.transform(calibration.cam1ToImu(it)) })
            }
        val origin = calibration.cam1ToImu(V3.ZERO)
        // These are the camera-1 +y and +z axis tips. They are mapped as points and then rotated
        // as differences from the mapped origin.
        val right = calibration.cam1ToImu(V3(0.0, 1.0, 0.0))
        val forward = calibration.cam1ToImu(V3(0.0, 0.0, 1.0))
        val raw = WorldHands(
            hand.ns,
            hand.received,
            world,
            candidate.transform(origin),
            candidate.rotate(right.minus(origin)),
            candidate.rotate(forward.minus(origin)),
            candidate.quality,
            generation,
        )
        lastRaw = raw
        last = corrected(raw)
        matched += 1
        // Both hands are counted only when each side has a pose that is not predicted.
        if (
            hand.poses.any { it.side == "Left" && !it.predicted } &&
            hand.poses.any { it.side == "Right" && !it.predicted }
        ) {
            bothHands += 1
        }
        return last
    }
}
