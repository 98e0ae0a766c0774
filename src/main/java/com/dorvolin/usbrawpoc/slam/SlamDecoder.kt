package com.dorvolin.usbrawpoc.slam

import android.media.Image
import android.media.MediaCodec
import android.media.MediaFormat
import com.dorvolin.usbrawpoc.parser.H264ParameterSets
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Decodes one camera's H.264 units to android.media.Image through MediaCodec on its own thread and
 * calls back (camera, sensorNs, received, image) for each picture; the image is valid only during
 * the call. Units before the first one carrying SPS and PPS are skipped.
 */
class SlamDecoder(
    private val camera: Int,
    private val onImage: (Int, Long, Long, Image) -> Unit,
    private val onError: (String) -> Unit = {},
) : AutoCloseable {
    private class Queued(val payload: ByteArray, val width: Int, val height: Int, val sensorNs: Long, val received: Long)

    private val queue = ArrayBlockingQueue<Queued>(32)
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

    private val worker = thread(name = "slam-decoder-$camera", isDaemon = true) {
        try {
            while (open) {
                val unit = queue.poll(50, TimeUnit.MILLISECONDS) ?: continue
                decode(unit)
            }
        } catch (failure: Throwable) {
            if (open) onError("相机 $camera 解码失败：${failure.message}")
        } finally {
            runCatching { codec?.stop() }
            runCatching { codec?.release() }
        }
    }

    /** Queues one unit; a full queue (about a second of pictures) drops it, so the capture thread never waits here. */
    fun decode(payload: ByteArray, width: Int, height: Int, sensorNs: Long, received: Long) {
        if (!open) return
        if (!queue.offer(Queued(payload, width, height, sensorNs, received))) dropped++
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
        runCatching { codec?.stop() }
        runCatching { codec?.release() }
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

    override fun close() {
        open = false
        queue.clear()
        if (Thread.currentThread() != worker) worker.join(2_000)
    }

    private companion object {
        const val INPUT_WAIT_US = 20_000L
    }
}
