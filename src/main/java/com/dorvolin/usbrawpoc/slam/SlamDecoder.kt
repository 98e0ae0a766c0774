package com.dorvolin.usbrawpoc.slam

import android.media.Image
import android.media.MediaCodec
import android.media.MediaFormat
import com.dorvolin.usbrawpoc.parser.H264ParameterSets
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Decodes one camera's H.264 units to android.media.Image through MediaCodec and calls back
 * (camera, sensorNs, received, image) for each picture; the image is valid only during the call.
 * Units before the first one carrying SPS and PPS are skipped. Decoding runs on a Worker, which
 * the decoders of both cameras share so that their pictures keep the order the units came in.
 */
class SlamDecoder(
    private val camera: Int,
    private val onImage: (Int, Long, Long, Image) -> Unit,
    private val worker: Worker,
) : AutoCloseable {
    /** One decoding thread and its queue; a full queue (some four seconds of both cameras) drops the unit. */
    class Worker(name: String, private val onError: (String) -> Unit = {}) : AutoCloseable {
        private val queue = ArrayBlockingQueue<() -> Unit>(256)
        @Volatile private var open = true
        private val thread = thread(name = name, isDaemon = true) {
            try {
                while (open) (queue.poll(50, TimeUnit.MILLISECONDS) ?: continue).invoke()
            } catch (failure: Throwable) {
                if (open) onError("解码失败：${failure.message}")
            }
        }

        fun offer(task: () -> Unit): Boolean = open && queue.offer(task)

        /** Drops what is queued, lets the decoders release their codecs, then ends the thread. */
        override fun close() {
            if (!open) return
            val released = CountDownLatch(1)
            queue.removeIf { it !is Release }
            queue.offer { released.countDown() }
            if (Thread.currentThread() != thread) released.await(2, TimeUnit.SECONDS)
            open = false
            if (Thread.currentThread() != thread) thread.join(2_000)
        }
    }

    private class Queued(val payload: ByteArray, val width: Int, val height: Int, val sensorNs: Long, val received: Long)

    private inner class Release : () -> Unit {
        override fun invoke() {
            runCatching { codec?.stop() }
            runCatching { codec?.release() }
            codec = null
        }
    }

    private val parameterSets = H264ParameterSets()
    private val pending = HashMap<Long, Pair<Long, Long>>()
    private val info = MediaCodec.BufferInfo()
    private var codec: MediaCodec? = null
    private var width = 0
    private var height = 0
    @Volatile private var open = true

    @Volatile var waitingForKeyFrame = true
        private set
    @Volatile var skipped = 0L
        private set
    @Volatile var dropped = 0L
        private set
    /** Receive to picture, in milliseconds, for the latest picture. */
    @Volatile var lastDecodeMs = 0.0
        private set

    /** Queues one unit on the worker, so the capture thread never waits here. */
    fun decode(payload: ByteArray, width: Int, height: Int, sensorNs: Long, received: Long) {
        if (!open) return
        val unit = Queued(payload, width, height, sensorNs, received)
        if (!worker.offer { if (open) decode(unit) }) dropped++
    }

    private fun decode(unit: Queued) {
        val key = parameterSets.update(unit.payload)
        if (waitingForKeyFrame && !key) {
            skipped++
            return
        }
        val active = codec?.takeIf { unit.width == width && unit.height == height } ?: start(unit)
        val input = active.dequeueInputBuffer(INPUT_WAIT_US)
        if (input < 0) {
            dropped++
            return
        }
        val payload = if (waitingForKeyFrame) parameterSets.forRestart(unit.payload) else unit.payload
        waitingForKeyFrame = false
        checkNotNull(active.getInputBuffer(input)).apply { clear(); put(payload) }
        val presentationUs = unit.sensorNs / 1_000L
        pending[presentationUs] = unit.sensorNs to unit.received
        active.queueInputBuffer(input, 0, payload.size, presentationUs, 0)
        drain(active)
    }

    private fun start(unit: Queued): MediaCodec {
        Release().invoke()
        width = unit.width
        height = unit.height
        pending.clear()
        return MediaCodec.createDecoderByType("video/avc").apply {
            configure(MediaFormat.createVideoFormat("video/avc", width, height), null, null, 0)
            start()
            codec = this
        }
    }

    private fun drain(active: MediaCodec) {
        while (true) {
            val index = active.dequeueOutputBuffer(info, 0)
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) return
            if (index < 0) continue
            val (sensorNs, received) = pending.remove(info.presentationTimeUs) ?: (info.presentationTimeUs * 1_000L to 0L)
            // Older entries belong to units that gave no picture.
            pending.keys.removeAll { it < info.presentationTimeUs }
            try {
                val image = if (info.size > 0) active.getOutputImage(index) else null
                image?.use {
                    lastDecodeMs = (System.nanoTime() - received) / 1e6
                    onImage(camera, sensorNs, received, it)
                }
            } finally {
                active.releaseOutputBuffer(index, false)
            }
        }
    }

    /** Releases the codec on the worker, after what is already queued for it. */
    override fun close() {
        open = false
        worker.offer(Release())
    }

    private companion object {
        const val INPUT_WAIT_US = 20_000L
    }
}
