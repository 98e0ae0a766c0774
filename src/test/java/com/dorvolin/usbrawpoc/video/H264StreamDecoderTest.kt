/*
 * Drives H264StreamDecoder with AvcCodecStandIn installed and reads its counters through
 * snapshot(). One test decodes a stream from its first key unit once a SurfaceTexture is
 * available. Another overflows maxPendingAccessUnits without a surface and expects the backlog
 * dropped until the next key unit. A third gives a size the codec refuses at configure and expects
 * that codec released. Decoding is asynchronous, so results are polled.
 */
package com.dorvolin.usbrawpoc.video

import android.graphics.SurfaceTexture
import com.dorvolin.usbrawpoc.slam.encodedUnits
import com.dorvolin.usbrawpoc.stubs.AvcCodecStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class H264StreamDecoderTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Only units[0] is a key unit carrying SPS and PPS; the other four are P pictures.
     */
    private val units = encodedUnits(5)

    @Before
    fun codec() = AvcCodecStandIn.install()

    /**
     * Polls every 10 ms until done accepts a snapshot or 10 s pass, then returns the latest
     * snapshot either way.
     */
    private fun await(decoder: H264StreamDecoder, done: (H264DecoderSnapshot) -> Boolean): H264DecoderSnapshot {
        val deadline = System.nanoTime() + 10_000_000_000L
        while (!done(decoder.snapshot()) && System.nanoTime() < deadline) Thread.sleep(10)
        return decoder.snapshot()
    }

    @Test
    fun decodesAUnitStreamFromItsFirstKeyUnit() {
        val decoder = H264StreamDecoder(context, "cam0")
        // A SurfaceTexture on texture name 0 gives the decoder an output to render to.
        decoder.onSurfaceTextureAvailable(SurfaceTexture(0), 64, 48)
        // A unit before any parameter sets is dropped uncounted.
        decoder.queueFrame(units[1], 64, 48, 1, 1_000)
        // Times run from 2,000,000 to 6,000,000, all after the dropped unit's 1,000.
        units.forEachIndexed { index, unit -> decoder.queueFrame(unit, 64, 48, index.toLong(), 1_000_000L * (index + 2)) }
        val done = await(decoder) { it.renderedFrames == 5L }
        assertEquals(AvcCodecStandIn.DECODER, done.decoderName)
        assertEquals(5L, done.acceptedAccessUnits)
        assertEquals(5L, done.submittedAccessUnits)
        assertEquals(5L, done.renderedFrames)
        assertFalse(done.waitingForKeyFrame)
        decoder.release()
    }

    @Test
    fun aFullBacklogIsDroppedUntilTheNextKeyUnit() {
        // Without a surface nothing drains, so the third unit overflows a two-unit queue.
        val statuses = mutableListOf<String>()
        val decoder = H264StreamDecoder(context, "cam1", maxPendingAccessUnits = 2) { statuses += it }
        // Units 0, 1 and 2 at times 1,000,000, 2,000,000 and 3,000,000.
        for (index in 0..2) decoder.queueFrame(units[index], 64, 48, index.toLong(), 1_000_000L * (index + 1))
        val stalled = decoder.snapshot()
        assertEquals(2L, stalled.droppedAccessUnits)
        assertEquals(1L, stalled.resetCount)
        assertTrue(stalled.waitingForKeyFrame)
        assertTrue(statuses.single().contains("backlog reset"))
        // units[0] is a key unit, so queueing it ends the wait.
        decoder.queueFrame(units[0], 64, 48, 3, 4_000_000L)
        assertFalse(decoder.snapshot().waitingForKeyFrame)
        decoder.release()
    }

    @Test
    fun aCodecThatRefusesTheSizeIsReleased() {
        // The number of live codecs before this test, to compare with afterwards.
        val before = AvcCodecStandIn.liveCodecs
        val decoder = H264StreamDecoder(context, "cam0")
        decoder.onSurfaceTextureAvailable(SurfaceTexture(0), 64, 48)
        // Past the size the codec lists, so its configure fails after it was created.
        decoder.queueFrame(units[0], 4096, 2160, 0, 1_000_000L)
        val failed = await(decoder) { it.errorCount == 1L }
        assertEquals(1L, failed.errorCount)
        assertTrue(failed.waitingForKeyFrame)
        // The count is back to where it started, so the codec that failed was released.
        assertEquals(before, AvcCodecStandIn.liveCodecs)
        decoder.release()
    }
}
