/*
 * Unit tests for the per-frame rules of hand tracking, each with hand-picked numbers. They cover
 * the frame cadence, freshness admission, mapping between upright and raw picture points, stereo
 * pairing by stamp, bone lengths that adapt only to steady evidence, and joining hands with SLAM
 * poses. HandWorldJoin keeps its last result, so later snapshots and correction changes build on
 * the earlier calls in the same test.
 */
package com.dorvolin.usbrawpoc.hand

import com.dorvolin.usbrawpoc.slam.SlamTrailCorrections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HandRulesTest {
    @Test
    fun cadenceKeepsEveryOtherPictureSlot() {
        val cadence = HandCadence()
        // Six stamps 33_333_333 ns apart; every second one is kept.
        val kept = (0 until 6).map { cadence.accepts(1_000L + it * 33_333_333L) }
        assertEquals(listOf(true, false, true, false, true, false), kept)
        cadence.reset()
        // After reset the next stamp is kept even though it follows a kept slot.
        assertTrue(cadence.accepts(5_033_333_333L))
    }

    @Test
    fun realtimeAdmitsOnlyFreshJustDecodedPictures() {
        val now = 1_000_000_000L
        // A first stamp 50 ms old passes and one 150 ms old fails; a second stamp 1 ms old passes
        // while 6 ms or 60 ms old fails.
        assertTrue(HandRealtime.admit(now - 50_000_000L, now - 1_000_000L, now))
        assertFalse(HandRealtime.admit(now - 150_000_000L, now - 1_000_000L, now))
        assertFalse(HandRealtime.admit(now - 50_000_000L, now - 6_000_000L, now))
        assertFalse(HandRealtime.admit(now - 50_000_000L, now - 60_000_000L, now))
        // The long side is scaled to 640 and the pair comes back upright with the short side
        // first: 1280×720 gives 720 × 640 / 1280 = 360, so 360 to 640.
        assertEquals(360 to 640, handInputSize(1280, 720, 640))
        assertEquals(480 to 640, handInputSize(640, 480, 640))
    }

    @Test
    fun uprightPointsMapBackToTheRawPicture() {
        for (camera in 0..1) {
            val raw = P2(100.0, 37.0)
            val upright = displayPoint(camera, raw, 640, 480)
            // Mapping a raw point upright and back must return the same point for both cameras.
            assertEquals(raw, rawHandSample(camera, upright, 640, 480, 480, 640))
            // A picture twice the input size lands on the centre of the 2x2 block.
            val half = rawHandSample(camera, P2(10.0, 20.0), 1280, 960, 480, 640)
            // At twice the input size, input point (10, 20) lands at 2 × 10 + 0.5 = 20.5 and 2 ×
            // 20 + 0.5 = 40.5 before the raw rotation.
            assertEquals(rawPoint(camera, P2(20.5, 40.5), 1280, 960), half)
        }
    }

    @Test
    fun pairingMatchesStampsAndDisposesTheRest() {
        val disposed = mutableListOf<Long>()
        // Items are their own stamps; disposed collects every item the pairing gives up.
        val pairing = HandPairing<Long>({ it }, { disposed += it })
        assertNull(pairing.add(0, 1_000))
        // Stamps 1_000 and 1_500 lie 500 ns apart, close enough to pair.
        assertEquals(1_000L to 1_500L, pairing.add(1, 1_500))
        // An older stamp is dropped; a head with no partner within 1 µs is discarded.
        assertNull(pairing.add(0, 900))
        assertEquals(1L, pairing.reordered)
        assertNull(pairing.add(0, 10_000))
        assertNull(pairing.add(1, 20_000))
        // 900 is older than the last pair and is dropped as reordered. 10_000 and 20_000 lie 10 µs
        // apart, so the older head is discarded as unpaired.
        assertEquals(listOf(900L, 10_000L), disposed)
        assertEquals(1L, pairing.unpaired)
        pairing.close()
        // close disposes the item still waiting, 20_000.
        assertEquals(listOf(900L, 10_000L, 20_000L), disposed)
    }

    @Test
    fun adaptiveBonesMoveOnlyOnSteadyEvidence() {
        val template = DoubleArray(20) { 0.04 }
        // Only bone 3 is observed longer, 0.05 against 0.04; in the weak weights only bone 3 drops
        // to 0.5.
        val longer = DoubleArray(20) { 0.04 }.also { it[3] = 0.05 }
        val strong = DoubleArray(20) { 0.9 }
        val weak = strong.copyOf().also { it[3] = 0.5 }
        val bones = AdaptiveBones()
        var ns = 0L
        // Every update in a run must still return the template length for bone 3.
        fun feed(frames: Int, weights: DoubleArray = strong) = repeat(frames) { assertEquals(0.04, bones.update(template, longer, weights, ++ns, true)[3], 0.0) }
        // Seven steady samples, then a weak one: the run starts again.
        feed(7)
        feed(1, weak)
        feed(7)
        // A refused frame neither counts nor breaks the run; the eighth steady sample moves the bone.
        assertEquals(0.04, bones.update(template, longer, strong, ++ns, false)[3], 0.0)
        // The refused frame did not count, so this is the eighth steady sample in a row, which
        // moves bone 3 to its observed length.
        val moved = bones.update(template, longer, strong, ++ns, true)
        assertEquals(0.05, moved[3], 1e-12)
        assertEquals(0.04, moved[2], 0.0)
        // The template is left unchanged, so update returns a new array.
        assertEquals(0.04, template[3], 0.0)
    }

    @Test
    fun worldJoinMatchesPosesCountsLateFramesAndReappliesCorrections() {
        // Read from the source tree by a relative path, so the test must run from the module
        // directory.
        val calibration = HandCalibration(java.io.File("src/main/assets/slam/oto_011.json").readText())
        val join = HandWorldJoin(calibration)
        // A SLAM pose at 1_000_000 ns, moved 1 m along x with the identity rotation (w last).
        join.offer(HandWorldPose(1_000_000L, V3(1.0, 0.0, 0.0), doubleArrayOf(0.0, 0.0, 0.0, 1.0), "tracking"))
        val now = System.nanoTime()
        val pose = HandPose(1, "Left", List(21) { V3.ZERO }, BooleanArray(21) { true }, false, true, 0, null)
        fun display(ns: Long, received: Long) = HandDisplay(ns, received, received, listOf(null, null), listOf(emptyList(), emptyList()),
            listOf(pose), 0.0, 0.0, listOf(null, null), 1)
        // Too far from any pose: nothing to join yet.
        assertNull(join.snapshot(display(1_002_000L, now), now))
        val world = join.snapshot(display(1_000_500L, now), now)!!
        // With the identity rotation, the camera sits at camera 1's origin in the IMU frame,
        // shifted by the pose translation.
        assertEquals(0.0, (world.camera - (calibration.cam1ToImu(V3.ZERO) + V3(1.0, 0.0, 0.0))).norm(), 1e-9)
        assertEquals(1L, join.matched)
        // A stale frame is counted late once, however often it is asked for.
        val stale = display(1_000_400L, now - 200_000_000L)
        join.snapshot(stale, now)
        join.snapshot(stale, now)
        assertEquals(1L, join.late)
        // New corrections apply to the last result at once.
        join.setCorrections(SlamTrailCorrections(longArrayOf(0L), arrayOf(floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f, 0f, 0f, 2f))))
        assertEquals(world.camera.z + 2.0, join.snapshot(null, now)!!.camera.z, 1e-6)
    }
}
