/*
 * Bundles a hand tracker, a SLAM session and a joiner that fuses the two. start brings up hands
 * first, then starts SLAM with hands as its tap. It then routes SLAM poses and map changes into
 * the joiner. If any step throws, both parts are stopped and awaited, and the error is rethrown.
 */
package com.dorvolin.usbrawpoc.hand

import android.content.Context
import com.dorvolin.usbrawpoc.slam.SlamSession

/** 单个主动会话的原子集合：手部、定位和 World 连接器。 */
class SpatialSession private constructor(val hands: HandSession, val slam: SlamSession, val world: HandWorldJoin) {
    @Volatile var onDisplayChanged: (() -> Unit)? = null
    val isRunning: Boolean get() = slam.isRunning && hands.isRunning

    /**
     * The callback is cleared first so that no display update reaches the owner during shutdown.
     */
    fun stop(reason: String) { onDisplayChanged = null; slam.stopped(reason); hands.stopped(reason) }

    fun awaitStopped() {
        hands.awaitStopped(5_000)
        // Only the SLAM wait is checked, so a slow hands exit does not throw.
        if (!slam.awaitStopped(5_000)) error("定位线程仍在退出")
    }

    /**
     * Returns null unless both the hands and SLAM parts are running.
     */
    fun worldSnapshot(now: Long = System.nanoTime()): WorldHands? =
        if (isRunning) world.snapshot(hands.snapshot(), now) else null

    companion object {
        fun start(
            context: Context,
            calibration: HandCalibration,
            gpu: Boolean = true,
            log: (String) -> Unit = {},
        ): SpatialSession {
            val hands = HandSession(context, calibration, gpu, shared = true)
            var slam: SlamSession? = null
            try {
                check(hands.awaitReady()) { hands.status }
                slam = SlamSession.start(context, calibration.validated, tap = hands, log = log)
                val world = HandWorldJoin(calibration)
                val joined = SpatialSession(hands, slam, world)
                slam.onVisualPose = { ns, position, q, quality ->
                    world.offer(HandWorldPose(ns, V3(position[0], position[1], position[2]), q, quality))
                }
                slam.onMapChanged = { world.setCorrections(it) }
                // Both sources forward through joined, so onDisplayChanged can be set or cleared
                // later without rewiring them.
                slam.onDisplayChanged = { joined.onDisplayChanged?.invoke() }
                hands.onDisplayChanged = { joined.onDisplayChanged?.invoke() }
                return joined
            } catch (t: Throwable) {
                slam?.stopped("联合启动失败")
                hands.stopped("联合启动失败")
                hands.awaitStopped(5_000)
                slam?.awaitStopped(5_000)
                throw t
            }
        }
    }
}
