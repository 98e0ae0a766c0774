/*
 * Decodes a stream of H.264 access units onto the surface of a TextureView with MediaCodec.
 * Callers hand payloads to queueFrame on any thread; they wait in a bounded queue guarded by
 * queueLock, and a single HandlerThread worker drains it in pumpCodec, which creates the codec,
 * feeds input buffers and renders or skips output. The surface callbacks, suspend, seek and
 * release all post onto that worker, so the codec and surface are created and released only there.
 * After any backlog, seek or error the queue is emptied and needKeyFrame is set, so frames are
 * refused until a payload for which parameterSets.update returns true arrives.
 */
package com.dorvolin.usbrawpoc.video

import android.content.Context
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import android.view.TextureView
import android.view.View
import com.dorvolin.usbrawpoc.parser.H264ParameterSets
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicLong

/**
 * onStatus is called on the caller's thread from queueFrame and on the worker thread from the
 * decode path. maxPendingAccessUnits caps the queue length, and minimumRenderIntervalUs throttles
 * how often decoded frames are drawn.
 */
internal class H264StreamDecoder(
    context: Context,
    private val label: String = "H.264",
    private val maxPendingAccessUnits: Int = DEFAULT_MAX_PENDING_ACCESS_UNITS,
    private val minimumRenderIntervalUs: Long = 0L,
    private val onStatus: (String) -> Unit = {},
) : TextureView.SurfaceTextureListener {
    val previewView = TextureView(context)

    // isKeyFrame records whether parameterSets.update returned true for this payload; the caller's
    // own flag is not stored.
    private data class DecodeFrame(
        val payload: ByteArray,
        val width: Int,
        val height: Int,
        val frameId: Long,
        val timestampNs: Long,
        val isKeyFrame: Boolean,
        val brightnessGain: Float,
    )

    // Guards pendingFrames, parameterSets, pumpScheduled, needKeyFrame and codecResetRequested,
    // which the caller threads and the worker both touch.
    private val queueLock = Any()
    private val parameterSets = H264ParameterSets()
    private val pendingFrames = ArrayDeque<DecodeFrame>()
    private val workerThread = HandlerThread("ego-h264-$label").apply { start() }
    private val worker = Handler(workerThread.looper)
    // Reused by every drainOutput call, which runs only on the worker.
    private val bufferInfo = MediaCodec.BufferInfo()

    private var surface: Surface? = null
    private var surfaceTexture: SurfaceTexture? = null
    private var codec: MediaCodec? = null
    private var configuredWidth = 0
    private var configuredHeight = 0
    // True while a pumpCodec post is outstanding or running, so queueFrame posts at most one pump
    // at a time.
    private var pumpScheduled = false
    private var codecResetRequested = false
    private var needKeyFrame = true
    // Long.MIN_VALUE means nothing has been rendered since the last codec release, so the next
    // output frame is always drawn.
    private var lastRenderedPresentationUs = Long.MIN_VALUE
    // These two flags are read without the lock as a fast exit; queueFrame checks them again under
    // the lock.
    @Volatile private var released = false
    @Volatile private var suspended = false

    private val acceptedFrames = AtomicLong(0L)
    private val inputFrames = AtomicLong(0L)
    private val outputFrames = AtomicLong(0L)
    private val droppedFrames = AtomicLong(0L)
    private val resetCount = AtomicLong(0L)
    private val errorCount = AtomicLong(0L)
    @Volatile private var decoderName: String = "not-configured"
    @Volatile private var hardwareAccelerated = false
    @Volatile private var appliedBrightnessGain = 1f
    private var surfaceSizeListener: ((Int, Int) -> Unit)? = null

    init {
        previewView.surfaceTextureListener = this
    }

    // If a codec is already configured, the new listener is called at once with that size;
    // otherwise its first call comes from ensureCodec.
    fun setSurfaceSizeListener(listener: ((Int, Int) -> Unit)?) {
        surfaceSizeListener = listener
        val width = configuredWidth
        val height = configuredHeight
        if (width > 0 && height > 0) {
            listener?.invoke(width, height)
        }
    }

    fun queueFrame(
        payload: ByteArray,
        width: Int,
        height: Int,
        frameId: Long,
        timestampNs: Long,
        isKeyFrame: Boolean = false,
        brightnessGain: Float = 1f,
    ) {
        if (released || suspended) return
        val statusMessage: String?
        val shouldPump: Boolean
        synchronized(queueLock) {
            if (released || suspended) return
            // update runs on every payload. While needKeyFrame is set, payloads without parameter
            // sets are discarded here and are not added to droppedFrames.
            val hasParameterSets = parameterSets.update(payload)
            if (needKeyFrame && !hasParameterSets) return

            // Either limit drops the whole backlog. With the default 60, a frame arriving while 60
            // are queued adds 60 to droppedFrames, and the new frame is kept only if it carries
            // parameter sets. The byte total is summed over the queue on each call.
            val queueFitsCount = pendingFrames.size < maxPendingAccessUnits
            val queuedBytes = pendingFrames.sumOf { it.payload.size.toLong() }
            val queueFitsBytes = queuedBytes + payload.size <= 16L * 1024 * 1024
            if (!queueFitsCount || !queueFitsBytes) {
                droppedFrames.addAndGet(pendingFrames.size.toLong())
                pendingFrames.clear()
                needKeyFrame = true
                codecResetRequested = true
                resetCount.incrementAndGet()
                statusMessage = "$label preview backlog reset; waiting for IDR (dropped=${droppedFrames.get()})"
                // The status message is already set, so it is still delivered after the lock is
                // left even though nothing is queued.
                if (!hasParameterSets) {
                    shouldPump = false
                    return@synchronized
                }
            } else {
                statusMessage = null
            }

            // Only the first frame after a restart is rewritten by forRestart; later frames are
            // queued as given.
            val decodePayload = if (hasParameterSets && needKeyFrame) {
                parameterSets.forRestart(payload)
            } else {
                payload
            }
            pendingFrames.addLast(DecodeFrame(
                payload = decodePayload,
                width = width,
                height = height,
                frameId = frameId,
                timestampNs = timestampNs,
                isKeyFrame = hasParameterSets,
                brightnessGain = brightnessGain.coerceIn(0.35f, 4f),
            ))
            acceptedFrames.incrementAndGet()
            if (hasParameterSets) {
                needKeyFrame = false
            }
            shouldPump = !pumpScheduled
            if (shouldPump) pumpScheduled = true
        }
        // Called outside the lock, so a slow callback cannot stall the worker.
        statusMessage?.let(onStatus)
        if (shouldPump) worker.post(::pumpCodec)
    }

    // The queue length and key-frame flag are read together under the lock; the counters are read
    // one by one afterwards, so they may be from slightly different moments.
    fun snapshot(): H264DecoderSnapshot {
        val queued: Int
        val waitingForKeyFrame: Boolean
        synchronized(queueLock) {
            queued = pendingFrames.size
            waitingForKeyFrame = needKeyFrame
        }
        return H264DecoderSnapshot(
            decoderName = decoderName,
            hardwareAccelerated = hardwareAccelerated,
            queuedAccessUnits = queued,
            waitingForKeyFrame = waitingForKeyFrame,
            acceptedAccessUnits = acceptedFrames.get(),
            submittedAccessUnits = inputFrames.get(),
            renderedFrames = outputFrames.get(),
            droppedAccessUnits = droppedFrames.get(),
            resetCount = resetCount.get(),
            errorCount = errorCount.get(),
        )
    }

    fun getSurfaceView(): TextureView = previewView

    // Frames that arrive while suspended are refused at the top of queueFrame. Because
    // needKeyFrame is set, decoding after resumeDecoding starts again only from a payload with
    // parameter sets.
    fun suspendDecoding() {
        if (released || suspended) return
        suspended = true
        synchronized(queueLock) {
            pendingFrames.clear()
            pumpScheduled = false
            needKeyFrame = true
        }
        worker.post(::releaseCodec)
    }

    fun resumeDecoding() {
        if (released) return
        suspended = false
    }

    // removeCallbacksAndMessages drops any pending pumps first, so the final post releases the
    // codec, then the surface, then lets the thread quit.
    fun release() {
        if (released) return
        released = true
        previewView.surfaceTextureListener = null
        surfaceSizeListener = null
        worker.removeCallbacksAndMessages(null)
        synchronized(queueLock) {
            pendingFrames.clear()
            pumpScheduled = false
            needKeyFrame = true
        }
        worker.post {
            releaseCodec()
            releaseSurfaceLocked()
            workerThread.quitSafely()
        }
    }

    // pumpScheduled is cleared, so frames queued before the posted block runs can post a new pump.
    // The block releases the old codec and starts a pump for whatever is already waiting.
    fun resetForSeek() {
        if (released) return
        synchronized(queueLock) {
            pendingFrames.clear()
            needKeyFrame = true
            codecResetRequested = true
            pumpScheduled = false
        }
        worker.post {
            if (released) return@post
            releaseCodec()
            schedulePumpIfNeeded()
        }
    }

    // The texture buffer is sized to the current codec size, if there is one, before the Surface
    // is built on it. Pumping then resumes for frames that waited while there was no surface.
    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        worker.post {
            if (released) return@post
            this.surfaceTexture = texture
            if (configuredWidth > 0 && configuredHeight > 0) {
                texture.setDefaultBufferSize(configuredWidth, configuredHeight)
            }
            surface = Surface(texture)
            schedulePumpIfNeeded()
        }
    }

    // The reported view size is ignored; the buffer size follows the codec size set in
    // ensureCodec.
    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
        worker.post {
            if (released) return@post
            this.surfaceTexture = texture
        }
    }

    // Returning true lets the TextureView release the SurfaceTexture itself. The worker drops the
    // Surface built on it and the codec, and clears codecResetRequested because the codec is
    // already gone.
    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        worker.post {
            releaseCodec()
            releaseSurfaceLocked()
            synchronized(queueLock) {
                pendingFrames.clear()
                needKeyFrame = true
                codecResetRequested = false
                pumpScheduled = false
            }
        }
        return true
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit

    // The pump stops early, clearing pumpScheduled, when decoding is released or suspended or
    // there is no surface. onSurfaceTextureAvailable restarts it once a surface exists. Otherwise
    // it feeds queued frames until no input buffer is free, then hands off to scheduleNextPump.
    private fun pumpCodec() {
        if (released || suspended) {
            synchronized(queueLock) {
                pumpScheduled = false
            }
            return
        }
        val activeSurface = surface ?: run {
            synchronized(queueLock) { pumpScheduled = false }
            return
        }

        try {
            val shouldReset = synchronized(queueLock) {
                val reset = codecResetRequested
                codecResetRequested = false
                reset
            }
            if (shouldReset) {
                releaseCodec()
            }

            // The first queued frame's size configures the codec before any output is drained.
            val first = synchronized(queueLock) { pendingFrames.firstOrNull() } ?: run {
                synchronized(queueLock) { pumpScheduled = false }
                return
            }
            ensureCodec(activeSurface, first.width, first.height)
            val initialCodec = codec ?: return
            // Draining first frees output buffers held from the previous pump before new input
            // goes in.
            drainOutput(initialCodec)

            while (!released) {
                val next = synchronized(queueLock) { pendingFrames.firstOrNull() } ?: break
                applyBrightnessGain(next.brightnessGain)
                // A size change partway through the queue rebuilds the codec for the new size.
                if (next.width != configuredWidth || next.height != configuredHeight) {
                    releaseCodec()
                    ensureCodec(activeSurface, next.width, next.height)
                }
                val activeCodec = codec ?: break

                // A timeout of 0 never blocks. When every input buffer is busy the loop ends and
                // scheduleNextPump tries again after INPUT_RETRY_DELAY_MS.
                val inputIndex = activeCodec.dequeueInputBuffer(0)
                if (inputIndex < 0) break
                val inputBuffer = activeCodec.getInputBuffer(inputIndex)
                    ?: throw IllegalStateException("$label decoder returned a null input buffer")
                // The dequeued buffer is returned empty so its index is not left held, then the
                // codec is released and the queue is dropped.
                if (next.payload.size > inputBuffer.capacity()) {
                    activeCodec.queueInputBuffer(inputIndex, 0, 0, 0L, 0)
                    markDiscontinuity("$label AU ${next.payload.size}B exceeds codec input ${inputBuffer.capacity()}B")
                    break
                }
                inputBuffer.clear()
                inputBuffer.put(next.payload)
                // A timestamp of 5_000_000_000 ns gives 5_000_000 us. With no timestamp, frameId
                // 30 gives 30 × 33_333 = 999_990 us.
                val presentationUs = if (next.timestampNs > 0L) {
                    next.timestampNs / 1_000L
                } else {
                    next.frameId * FALLBACK_FRAME_INTERVAL_US
                }
                activeCodec.queueInputBuffer(inputIndex, 0, next.payload.size, presentationUs, 0)
                inputFrames.incrementAndGet()
                synchronized(queueLock) {
                    // The frame is removed only if it is still at the head. If a reset on another
                    // thread cleared or refilled the queue meanwhile, the new head is left in
                    // place.
                    if (pendingFrames.firstOrNull() === next) {
                        pendingFrames.removeFirst()
                    }
                }
                drainOutput(activeCodec)
            }
        } catch (t: Throwable) {
            errorCount.incrementAndGet()
            markDiscontinuity("$label decoder error: ${t.message}")
        }

        // After an error or a drained queue this finds the queue empty and clears pumpScheduled
        // instead of posting.
        scheduleNextPump()
    }

    // Returns at once when a codec of this size exists. Otherwise it rebuilds the codec, asking
    // for priority 0 (realtime) and, from API 30, low latency.
    private fun ensureCodec(activeSurface: Surface, width: Int, height: Int) {
        if (codec != null && configuredWidth == width && configuredHeight == height) return

        releaseCodec()
        val decoderInfo = selectDecoder()
        val format = MediaFormat.createVideoFormat(MIME_AVC, width, height).apply {
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, MAX_CODEC_INPUT_BYTES)
            setInteger(MediaFormat.KEY_PRIORITY, 0)
            if (Build.VERSION.SDK_INT >= 30) {
                setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
            }
        }
        surfaceTexture?.setDefaultBufferSize(width, height)

        val newCodec = MediaCodec.createByCodecName(decoderInfo.name)
        // Held before configure, so a codec that refuses the format or fails to start is released
        // by the discontinuity that follows.
        codec = newCodec
        newCodec.configure(format, activeSurface, null, 0)
        newCodec.start()
        configuredWidth = width
        configuredHeight = height
        decoderName = decoderInfo.name
        hardwareAccelerated = decoderInfo.isHardwareDecoder()
        // The size listener runs on the view's UI thread, not on the worker.
        previewView.post {
            surfaceSizeListener?.invoke(width, height)
        }
        onStatus("$label decoder=${decoderInfo.name} hardware=$hardwareAccelerated resolution=${width}x$height queue=$maxPendingAccessUnits")
    }

    // Keeps non-encoder, non-secure decoders that list video/avc and picks the first hardware one
    // in MediaCodecList order, falling back to the first software one.
    private fun selectDecoder(): MediaCodecInfo {
        val decoders = MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos
            .filter { info ->
                info.isEncoder.not() &&
                    info.name.contains(".secure", ignoreCase = true).not() &&
                    info.supportedTypes.any { it.equals(MIME_AVC, ignoreCase = true) }
            }
        return decoders.firstOrNull { it.isHardwareDecoder() }
            ?: decoders.firstOrNull()
            ?: throw IllegalStateException("No AVC decoder is available")
    }

    // From API 29 the platform flag is used; earlier, well-known software codec name patterns
    // count as not hardware.
    private fun MediaCodecInfo.isHardwareDecoder(): Boolean {
        return if (Build.VERSION.SDK_INT >= 29) {
            isHardwareAccelerated
        } else {
            val name = name.lowercase()
            !name.startsWith("omx.google.") &&
                !name.startsWith("c2.android.") &&
                !name.contains("software") &&
                !name.contains("sw.decoder")
        }
    }

    // Loops until the codec has no more output ready. Codes that match no branch, such as a
    // buffers-changed notice, just continue the loop.
    private fun drainOutput(activeCodec: MediaCodec) {
        while (true) {
            val outputIndex = activeCodec.dequeueOutputBuffer(bufferInfo, 0)
            when {
                outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> return
                outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    val format = activeCodec.outputFormat
                    val outputWidth = format.getInteger(MediaFormat.KEY_WIDTH)
                    val outputHeight = format.getInteger(MediaFormat.KEY_HEIGHT)
                    if (outputWidth > 0 &&
                        outputHeight > 0 &&
                        (outputWidth != configuredWidth || outputHeight != configuredHeight)
                    ) {
                        // The codec's output size is only reported; the view keeps the access unit's size.
                        onStatus(
                            "$label codec buffer ${outputWidth}x$outputHeight " +
                                "(ignored for view; keeping AU $configuredWidth" +
                                "x$configuredHeight)"
                        )
                    }
                }

                outputIndex >= 0 -> {
                    // With a 33_333 us interval and the last render at 1_000_000, a frame at
                    // 1_020_000 is released undrawn and not counted, while one at 1_040_000 is
                    // drawn. A timestamp that goes backwards, as after a seek, is always drawn.
                    val render = minimumRenderIntervalUs <= 0L ||
                        lastRenderedPresentationUs == Long.MIN_VALUE ||
                        bufferInfo.presentationTimeUs < lastRenderedPresentationUs ||
                        bufferInfo.presentationTimeUs - lastRenderedPresentationUs >= minimumRenderIntervalUs
                    activeCodec.releaseOutputBuffer(outputIndex, render)
                    if (render) {
                        lastRenderedPresentationUs = bufferInfo.presentationTimeUs
                        outputFrames.incrementAndGet()
                    }
                }
            }
        }
    }

    // codecResetRequested is cleared because the codec has just been released here.
    private fun markDiscontinuity(message: String) {
        onStatus(message)
        releaseCodec()
        synchronized(queueLock) {
            droppedFrames.addAndGet(pendingFrames.size.toLong())
            pendingFrames.clear()
            needKeyFrame = true
            codecResetRequested = false
        }
    }

    // Clearing the size makes ensureCodec configure again, and the sentinel makes the next output
    // frame render.
    private fun releaseCodec() {
        val current = codec
        if (current != null) {
            // A codec in an error state may throw from stop; it is released all the same.
            runCatching { current.stop() }
            runCatching { current.release() }
        }
        codec = null
        configuredWidth = 0
        configuredHeight = 0
        lastRenderedPresentationUs = Long.MIN_VALUE
    }

    // Only the Surface is released here; the SurfaceTexture is dropped and left to the
    // TextureView.
    private fun releaseSurfaceLocked() {
        surface?.let { runCatching { it.release() } }
        surface = null
        surfaceTexture = null
    }

    // Changes under 0.025 are skipped, so going from 1.0 to 1.02 does nothing while 1.03 applies.
    // The gain is recorded on the worker, but the filter is set on the UI thread through a
    // hardware layer paint that scales RGB and leaves alpha unchanged.
    private fun applyBrightnessGain(gain: Float) {
        if (kotlin.math.abs(gain - appliedBrightnessGain) < 0.025f) return
        appliedBrightnessGain = gain
        previewView.post {
            if (released) return@post
            val matrix = ColorMatrix(floatArrayOf(
                gain, 0f, 0f, 0f, 0f,
                0f, gain, 0f, 0f, 0f,
                0f, 0f, gain, 0f, 0f,
                0f, 0f, 0f, 1f, 0f,
            ))
            previewView.setLayerType(View.LAYER_TYPE_HARDWARE, Paint().apply {
                colorFilter = ColorMatrixColorFilter(matrix)
            })
        }
    }

    // pumpScheduled stays true while frames remain, so queueFrame does not post a second pump
    // during the delay.
    private fun scheduleNextPump() {
        val hasPending = synchronized(queueLock) {
            if (pendingFrames.isEmpty()) {
                pumpScheduled = false
                false
            } else {
                true
            }
        }
        if (hasPending && released.not()) {
            worker.postDelayed(::pumpCodec, INPUT_RETRY_DELAY_MS)
        }
    }

    // Posts a pump only if frames are waiting and none is already scheduled.
    private fun schedulePumpIfNeeded() {
        val shouldPump = synchronized(queueLock) {
            if (pendingFrames.isNotEmpty() && pumpScheduled.not()) {
                pumpScheduled = true
                true
            } else {
                false
            }
        }
        if (shouldPump) worker.post(::pumpCodec)
    }

    companion object {
        private const val MIME_AVC = "video/avc"
        private const val MAX_CODEC_INPUT_BYTES = 2 * 1024 * 1024
        private const val DEFAULT_MAX_PENDING_ACCESS_UNITS = 60
        /**
         * Spacing used for presentation times when a frame has no timestamp, close to 30 frames
         * per second.
         */
        private const val FALLBACK_FRAME_INTERVAL_US = 33_333L
        private const val INPUT_RETRY_DELAY_MS = 2L
    }
}
