/*
 * Runs a whole SlamSession under Robolectric with AvcCodecStandIn installed as the video/avc
 * codec, feeding the same unit to both cameras. One test checks that a lost reference picture puts
 * tracking into "recovering", logs one missing reference and later leaves that mode. The other
 * checks that a device time going backwards stops the session with a message. The session works on
 * its own threads, so the tests poll for results.
 */
package com.dorvolin.usbrawpoc.slam

import com.dorvolin.usbrawpoc.hand.HandCalibration
import com.dorvolin.usbrawpoc.hand.HandSession
import com.dorvolin.usbrawpoc.stubs.AvcCodecStandIn
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SlamSessionTest {
    private val context = RuntimeEnvironment.getApplication()
    private val calibration = HandCalibration(context.assets.open("slam/oto_011.json").bufferedReader().use { it.readText() })
    private val units = encodedUnits(8)
    /**
     * A synchronized list, so the session's callback can append while the test reads.
     */
    private val log = Collections.synchronizedList(mutableListOf<String>())
    private val frame = 33_333_333L

    @Before
    fun codec() = AvcCodecStandIn.install()

    private fun session() = SlamSession.start(context, calibration.validated, HandSession(context, calibration, shared = true), log::add)

    private fun feed(session: SlamSession, index: Int, ns: Long) {
        // Both cameras get the same 64 x 48 unit and device time; the last argument is the host
        // clock.
        for (camera in 0..1) session.onCameraUnit(camera, units[index], 64, 48, ns, System.nanoTime())
    }

    /**
     * Polls every 10 ms for up to 10 s and never fails itself; the assertion after it catches a
     * timeout.
     */
    private fun await(condition: () -> Boolean) {
        val deadline = System.nanoTime() + 10_000_000_000L
        while (!condition() && System.nanoTime() < deadline) Thread.sleep(10)
    }

    @Test
    fun aLostReferencePictureIsReportedAndTrackingGoesOn() {
        val session = session()
        for (index in 0..2) feed(session, index, 1_000_000_000L + index * frame)
        // Unit 3 was lost on the way; unit 4 comes two picture times later.
        feed(session, 4, 1_000_000_000L + 4 * frame)
        await { session.display.trackingMode == "recovering" }
        assertEquals("recovering", session.display.trackingMode)
        assertTrue(log.any { it.contains("缺少 1 个参考图像") })
        feed(session, 5, 1_000_000_000L + 5 * frame)
        await { session.display.trackingMode != "recovering" }
        assertTrue(session.isRunning)
        session.stopped("测试结束")
        assertTrue(session.awaitStopped(2_000))
    }

    @Test
    fun timeGoingBackStopsTheSession() {
        val session = session()
        for (index in 0..2) feed(session, index, 1_000_000_000L + index * frame)
        // Half a frame after the first unit's time, which is earlier than unit 2's.
        feed(session, 3, 1_000_000_000L + frame / 2)
        assertTrue(session.awaitStopped(10_000))
        assertEquals("SLAM: 解码输出时间戳倒退", session.display.message)
        assertTrue(!session.isRunning)
    }
}
