/*
 * Runs the capture engine fed by OtoDeviceStandIn against the spatial and hand sessions, waiting
 * on real threads for results. The engine is registered in SlamRuntime and fed before each test. A
 * session then attaches itself through the engine's slamInput or cameraInput field, and the test
 * checks world hands against the positions the device drew. Stopping a session must detach it and
 * freeze its input count, while the engine still writes every modality when it stops.
 */
package com.dorvolin.usbrawpoc.hand

import com.dorvolin.usbrawpoc.capture.UsbRawCaptureEngine
import com.dorvolin.usbrawpoc.slam.SlamRuntime
import com.dorvolin.usbrawpoc.stubs.AvcCodecStandIn
import com.dorvolin.usbrawpoc.stubs.OtoDeviceStandIn
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SpatialSessionTest {
    private val context = RuntimeEnvironment.getApplication()
    private val json = context.assets.open("slam/oto_011.json").bufferedReader().use { it.readText() }
    private val engine = UsbRawCaptureEngine(context, OtoDeviceStandIn.usbDevice())
    // Eyes at 10 Hz: the software codec cannot encode 2 × 120 per second beside everything else.
    private val device = OtoDeviceStandIn(json, engine, eyeHz = 10.0)

    @Before
    fun start() {
        AvcCodecStandIn.install()
        SlamRuntime.capture = engine
        device.start()
    }

    @After
    fun stop() {
        device.stop()
        engine.stop("测试结束")
        SlamRuntime.capture = null
    }

    /**
     * Polls every 20 ms until value gives non-null or the time runs out, returning null on timeout
     * so the caller's assert can print the status.
     */
    private fun <T> await(seconds: Int, value: () -> T?): T? {
        val deadline = System.nanoTime() + seconds * 1_000_000_000L
        while (System.nanoTime() < deadline) {
            value()?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    @Test
    fun theDeviceStreamsGiveBothHandsInTheWorld() {
        val session = SpatialSession.start(context, HandCalibration(json))
        engine.slamInput = session.slam
        // Waits up to 30 s for a world snapshot in which both hands are measured rather than
        // predicted.
        val world = await(30) { session.worldSnapshot()?.takeIf { world -> world.poses.count { !it.predicted } == 2 } }
        assertNotNull("no world hands; hands: ${session.hands.status}, SLAM: ${session.slam.display.message}", world)
        world!!
        // The world is the levelled IMU frame, so distances and heights are kept from the drawing.
        val (left, right) = listOf("Left", "Right").map { side -> world.poses.single { it.side == side }.joints[0] }
        val drawn = device.wristsAt(world.ns)
        val camera = HandCalibration(json).cam1ToImu(V3.ZERO)
        assertEquals((drawn[0] - drawn[1]).norm(), (left - right).norm(), 0.02)
        assertEquals((drawn[0] - camera).norm(), (left - world.camera).norm(), 0.02)
        assertEquals((drawn[1] - camera).norm(), (right - world.camera).norm(), 0.02)
        // The world z axis runs opposite to the drawing's y, so the subtraction is swapped;
        // heights must agree to 2 cm.
        assertEquals(drawn[1].y - drawn[0].y, left.z - right.z, 0.02)
        assertEquals("tracking", world.quality)

        val display = session.hands.snapshot()
        assertNotNull(display)
        display!!
        assertEquals(2, display.images.count { it != null })
        // Two detections per camera, one for each hand.
        assertEquals(listOf(2, 2), display.detections.map { it.size })
        assertEquals(2, session.hands.previewSnapshot()!!.images.size)
        assertEquals("tracking", session.slam.display.trackingMode)
        assertTrue(session.slam.display.visualUpdateHz > 0)

        session.stop("测试暂停")
        engine.slamInput = null
        session.awaitStopped()
        assertFalse(session.isRunning)
        // The input count is sampled after stopping; an unchanged value 300 ms later shows that no
        // more frames are taken in.
        val inputs = session.hands.inputs.get()
        Thread.sleep(300)
        assertEquals(inputs, session.hands.inputs.get())
        assertEquals(null, session.worldSnapshot())

        // Stopping the engine writes the recording's metadata, with every modality marked present.
        device.stop()
        engine.stop("测试结束")
        val meta = JSONObject(File(engine.recording.metadataFilePath).readText())
        val modalities = meta.getJSONObject("modalities")
        for (key in listOf("rgb_left", "rgb_right", "imu", "microphone", "lidar", "eye_tracking")) assertTrue(key, modalities.getBoolean(key))
    }

    @Test
    fun aHandSessionOfItsOwnDecodesTheCaptureItself() {
        val hands = HandSession(context, HandCalibration(json))
        // The session must be ready before it is attached, so the first frames are not lost.
        assertTrue(hands.awaitReady())
        HandRuntime.session = hands
        engine.cameraInput = hands
        val display = await(30) { hands.snapshot()?.takeIf { it.poses.size == 2 } }
        assertNotNull("no hands: ${hands.status}", display)
        // Each camera finds exactly one left hand.
        assertEquals(listOf(1, 1), display!!.detections.map { list -> list.count { it.side == "Left" } })
        // Stopping detaches it from the capture.
        HandRuntime.stop("测试结束")
        // Stopping the runtime clears the engine's cameraInput.
        assertEquals(null, engine.cameraInput)
        assertTrue(hands.awaitStopped())
        HandRuntime.session = null
    }
}
