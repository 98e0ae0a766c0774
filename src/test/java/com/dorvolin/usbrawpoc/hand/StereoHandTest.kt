/*
 * Checks stereo hand reconstruction and tracking with hands drawn by OtoRig and projected into
 * both cameras with confidence 0.95 per joint. associate pairs detections from the two cameras
 * into observations, and process turns them into poses, holding its state across frames. One hand
 * is tracked over twelve frames down to millimetres, two hands keep separate identities and coast
 * through a frame without detections, and inconsistent rays give no reconstruction.
 */
package com.dorvolin.usbrawpoc.hand

import com.dorvolin.usbrawpoc.stubs.OtoRig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StereoHandTest {
    private val json = RuntimeEnvironment.getApplication().assets.open("slam/oto_011.json").bufferedReader().use { it.readText() }
    private val rig = OtoRig(json)
    private val calibration = HandCalibration(json)

    /**
     * Projects each drawn joint into the given camera, so detections fit the calibration exactly.
     */
    private fun detections(camera: Int, hands: List<Pair<String, List<V3>>>) =
        hands.map { (side, joints) -> HandDetection(side, joints.map { rig.project(camera, it) }, DoubleArray(21) { 0.95 }) }

    @Test
    fun aStereoHandComesBackAsAConfirmedPose() {
        val tracking = HandTracking()
        var poses = emptyList<HandPose>()
        for (frame in 0 until 12) {
            // The hand moves 1 mm along x per frame, with frames 33_333_333 ns apart.
            val truth = OtoRig.hand(V3(-0.02 + frame * 0.001, 0.06, 0.38))
            val ns = 1_000_000_000L + frame * 33_333_333L
            // Camera 1 detections are passed first, then camera 0.
            val observations = tracking.associate(calibration, detections(1, listOf("Left" to truth)), detections(0, listOf("Left" to truth)), ns)
            assertEquals("matched", tracking.associationStatus)
            val observation = observations.single()
            assertEquals("Left", observation.side)
            assertTrue(observation.explicitSide)
            assertEquals(21, observation.inliers.count { it })
            poses = tracking.process(observations, ns)
            val expected = truth.map { rig.toCamera(1, it) }
            // The first frame gives no pose; each later one must match the drawing to 4 mm in
            // camera 1 coordinates.
            if (frame == 0) assertTrue(poses.isEmpty()) else {
                val pose = poses.single()
                assertEquals("Left", pose.side)
                assertTrue(!pose.predicted)
                // Within a few millimetres of where it was drawn, in camera 1 coordinates.
                for (i in 0 until 21) assertEquals(0.0, (pose.joints[i] - expected[i]).norm(), 0.004)
            }
        }
        val pose = poses.single()
        assertTrue(pose.templateReady)
        assertEquals(HandConstraint.APPLIED, pose.constraint)
        // The world joins through cam1ToImu: the wrist lands back at its IMU-frame position.
        assertEquals(0.0, (calibration.cam1ToImu(pose.joints[0]) - V3(-0.009, 0.06, 0.38)).norm(), 0.004)
    }

    @Test
    fun twoHandsGetTwoIdentitiesAndAMissIsCoasted() {
        val tracking = HandTracking()
        val left = OtoRig.hand(V3(-0.09, 0.06, 0.38))
        // mirror = -1.0 draws the right hand as a reflection of the left.
        val right = OtoRig.hand(V3(0.09, 0.06, 0.38), mirror = -1.0)
        val both = listOf("Left" to left, "Right" to right)
        var ns = 1_000_000_000L
        repeat(3) {
            ns += 33_333_333L
            // Camera 0 lists the hands in reverse order, so matching must not depend on list
            // order.
            val observations = tracking.associate(calibration, detections(1, both), detections(0, both.reversed()), ns)
            assertEquals(setOf("Left", "Right"), observations.map { it.side }.toSet())
            tracking.process(observations, ns)
        }
        // A frame without hands repeats the confirmed poses as predictions.
        val coasted = tracking.process(emptyList(), ns + 33_333_333L)
        assertEquals(listOf(true, true), coasted.map { it.predicted })
        // A repeated timestamp is refused outright.
        assertTrue(tracking.process(emptyList(), ns).isEmpty())
    }

    @Test
    fun raysThatDoNotMeetGiveNoHand() {
        val truth = OtoRig.hand(V3(0.0, 0.06, 0.38))
        // The second camera sees a hand 12 cm lower, so the rays from matching joints do not meet.
        val elsewhere = OtoRig.hand(V3(0.0, -0.06, 0.38))
        val left = detections(1, listOf("Left" to truth)).single()
        val right = detections(0, listOf("Left" to elsewhere)).single()
        assertNull(reconstructHand(calibration, left, right))
    }
}
