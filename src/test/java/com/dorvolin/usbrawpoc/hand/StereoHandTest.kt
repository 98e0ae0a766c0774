package com.dorvolin.usbrawpoc.hand

import kotlin.math.atan2
import kotlin.math.hypot
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Projects IMU-frame points into the shipped calibration's cameras (0 = "r", 1 = "l"). */
internal class ShippedRig(json: String) {
    private val cameras = listOf("r", "l").map { JSONObject(json).getJSONObject("rgb").getJSONObject(it) }

    private fun array(camera: Int, key: String) = cameras[camera].getJSONArray(key).let { a -> DoubleArray(a.length()) { a.getDouble(it) } }

    fun toCamera(camera: Int, p: V3): V3 {
        val (w, x, y, z) = array(camera, "q").toList()
        val u = V3(x, y, z)
        val t = (u cross p) * 2.0
        val rotated = p + t * w + (u cross t)
        val shift = array(camera, "t")
        return rotated + V3(shift[0], shift[1], shift[2])
    }

    fun project(camera: Int, p: V3): P2 {
        val c = toCamera(camera, p)
        val k = array(camera, "K")
        val d = array(camera, "D")
        val r = hypot(c.x, c.y)
        val theta = atan2(r, c.z)
        val t2 = theta * theta
        val distorted = theta * (1 + t2 * (d[0] + t2 * (d[1] + t2 * (d[2] + t2 * d[3]))))
        return P2(k[0] * distorted * c.x / r + k[2], k[1] * distorted * c.y / r + k[3])
    }

    companion object {
        // Read as the app reads it, from the packaged assets.
        val json: String get() = RuntimeEnvironment.getApplication().assets.open("slam/oto_011.json").bufferedReader().use { it.readText() }

        /** An open hand, palm to the cameras, its wrist at `wrist` in the IMU frame (y down, z ahead). */
        fun hand(wrist: V3, mirror: Double = 1.0): List<V3> {
            val joints = mutableListOf(wrist)
            // Thumb from the side of the index finger, then four fingers side by side.
            val thumbBase = V3(-0.025 * mirror, -0.02, 0.0)
            val thumbDirection = V3(-0.7 * mirror, -0.7, 0.02).unit()
            for (i in 0..3) joints += wrist + thumbBase + thumbDirection * (0.022 * i)
            for (finger in 0..3) {
                val base = wrist + V3((-0.03 + finger * 0.02) * mirror, -0.08, 0.004 * finger)
                listOf(0.0, 0.04, 0.065, 0.085).forEach { joints += base + V3(0.0, -it, 0.0) }
            }
            return joints
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class StereoHandTest {
    private val rig = ShippedRig(ShippedRig.json)
    private val calibration = HandCalibration(ShippedRig.json)

    private fun detections(camera: Int, hands: List<Pair<String, List<V3>>>) =
        hands.map { (side, joints) -> HandDetection(side, joints.map { rig.project(camera, it) }, DoubleArray(21) { 0.95 }) }

    @Test
    fun aStereoHandComesBackAsAConfirmedPose() {
        val tracking = HandTracking()
        var poses = emptyList<HandPose>()
        for (frame in 0 until 12) {
            val truth = ShippedRig.hand(V3(-0.02 + frame * 0.001, 0.06, 0.38))
            val ns = 1_000_000_000L + frame * 33_333_333L
            val observations = tracking.associate(calibration, detections(1, listOf("Left" to truth)), detections(0, listOf("Left" to truth)), ns)
            assertEquals("matched", tracking.associationStatus)
            val observation = observations.single()
            assertEquals("Left", observation.side)
            assertTrue(observation.explicitSide)
            assertEquals(21, observation.inliers.count { it })
            poses = tracking.process(observations, ns)
            val expected = truth.map { rig.toCamera(1, it) }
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
        val left = ShippedRig.hand(V3(-0.09, 0.06, 0.38))
        val right = ShippedRig.hand(V3(0.09, 0.06, 0.38), mirror = -1.0)
        val both = listOf("Left" to left, "Right" to right)
        var ns = 1_000_000_000L
        repeat(3) {
            ns += 33_333_333L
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
        val truth = ShippedRig.hand(V3(0.0, 0.06, 0.38))
        val elsewhere = ShippedRig.hand(V3(0.0, -0.06, 0.38))
        val left = detections(1, listOf("Left" to truth)).single()
        val right = detections(0, listOf("Left" to elsewhere)).single()
        assertNull(reconstructHand(calibration, left, right))
    }
}
