package com.dorvolin.usbrawpoc.hand

import android.content.Context
import android.media.Image
import com.dorvolin.usbrawpoc.slam.SlamDecoder
import com.dorvolin.usbrawpoc.slam.SlamInput
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

/**
 * Hand recognition over both cameras. Pictures reach onImage through HandImageTap: shared,
 * from the SLAM session's decoders; otherwise from this session's own decoders as the capture's
 * camera input. A picture is copied on the decoder's thread, then converted, paired with the other
 * camera, searched for hands and tracked on this session's worker, which publishes HandDisplay.
 */
class HandSession(
    context: Context,
    private val calibration: HandCalibration,
    gpu: Boolean = true,
    shared: Boolean = false,
) : SlamInput {
    val inputs = AtomicLong()
    val completed = AtomicLong()
    val dropped = AtomicLong()
    val expired = AtomicLong()
    val startupSkipped = AtomicLong()
    val recoveries = AtomicLong()
    @Volatile var conversionMs = 0.0
        private set
    @Volatile var lastComputeMs = 0.0
        private set
    @Volatile var status = "正在加载手部模型"
        private set
    @Volatile var onDisplayChanged: (() -> Unit)? = null

    @Volatile private var running = true
    val isRunning: Boolean get() = running

    private class Work(
        val converter: HandImageConverter,
        val pairing: HandPairing<HandFrame>,
        val thumbnail: HandThumbnail,
        val camera: Int,
        val ns: Long,
        val received: Long,
        val decodedAt: Long,
        val codecMs: Double,
        val lease: HandYuvPool.Lease,
    )

    private val epoch = EPOCHS.incrementAndGet()
    private val ready = CountDownLatch(1)
    private val stoppedLatch = CountDownLatch(1)
    @Volatile private var model: HandLandmarkModel? = null
    private val yuv = HandYuvPool()
    private val converter = HandImageConverter(HandRealtime.INPUT_LONG_SIDE)
    private val thumbnail = HandThumbnail()
    private val cadence = HandCadence()
    private val pairing = HandPairing<HandFrame>({ it.ns }, { it.pixels.close() })
    private val work = ArrayBlockingQueue<Work>(4)
    private val latest = AtomicReference<HandDisplay?>()
    private val latestPreview = AtomicReference<HandPreview?>()
    private val rawSizes = arrayOfNulls<Pair<Int, Int>>(2)
    private val skipped = LongArray(2)
    private val taps = ConcurrentHashMap<SlamDecoder, HandImageTap>()
    private var pixels: HandPixelPool? = null
    private var pixelBytes = 0
    @Volatile private var lastInput = 0L
    private val ownTaps = arrayOfNulls<HandImageTap>(2)
    private val ownWorker = if (shared) null else SlamDecoder.Worker("hand-decoder-$epoch") { stopped(it) }
    private val ownDecoders = if (ownWorker == null) emptyList() else List(2) { camera ->
        SlamDecoder(camera, { index, ns, received, image -> ownTaps[index]?.invoke(index, ns, received, image) }, ownWorker)
    }.also { decoders -> decoders.forEachIndexed { camera, decoder -> ownTaps[camera] = tap(decoder) } }

    private val worker = thread(name = "hand-session-$epoch", isDaemon = true) {
        try {
            model = HandLandmarkModel(context, gpu)
            status = "等待关键帧"
            ready.countDown()
            while (running) process(work.poll(50, TimeUnit.MILLISECONDS) ?: continue)
        } catch (failure: Throwable) {
            status = "手部识别失败：${failure.message}"
            running = false
        } finally {
            ready.countDown()
            ownDecoders.forEach { it.close() }
            ownWorker?.close()
            pairing.close()
            while (true) (work.poll() ?: break).lease.close()
            yuv.close()
            pixels?.close()
            model?.close()
            stoppedLatch.countDown()
        }
    }

    /** The image callback for one decoder: HandImageTap bound to this session's parts. */
    internal fun tap(decoder: SlamDecoder): HandImageTap =
        taps.getOrPut(decoder) { HandImageTap(this, converter, pairing, decoder, thumbnail) }

    override fun onCameraUnit(camera: Int, payload: ByteArray, width: Int, height: Int, sensorNs: Long, received: Long) {
        if (running && camera in ownDecoders.indices) ownDecoders[camera].decode(payload, width, height, sensorNs, received)
    }

    /** Runs on the decoder's thread while the image is valid: copies it and queues the copy. */
    internal fun onImage(
        converter: HandImageConverter,
        pairing: HandPairing<HandFrame>,
        decoder: SlamDecoder,
        thumbnail: HandThumbnail,
        camera: Int,
        sensorNs: Long,
        received: Long,
        image: Image,
    ) {
        val decodedAt = System.nanoTime()
        inputs.incrementAndGet()
        synchronized(skipped) {
            skipped[camera] = decoder.skipped
            startupSkipped.set(skipped.sum())
            // Input that resumes after a stall of over a second restarts the cadence.
            if (lastInput != 0L && decodedAt - lastInput > 1_000_000_000L) {
                recoveries.incrementAndGet()
                cadence.reset()
            }
            lastInput = decodedAt
            if (!running || model == null || !cadence.accepts(sensorNs)) return
        }
        val lease = yuv.acquire() ?: run { dropped.incrementAndGet(); return }
        val queued = runCatching {
            lease.storage.copy(image)
            if (!HandRealtime.admit(received, decodedAt, System.nanoTime())) {
                expired.incrementAndGet()
                false
            } else {
                work.offer(Work(converter, pairing, thumbnail, camera, sensorNs, received, decodedAt, decoder.lastDecodeMs, lease))
                    .also { if (!it) dropped.incrementAndGet() }
            }
        }.getOrElse { dropped.incrementAndGet(); false }
        if (!queued) lease.close()
    }

    private fun process(job: Work) {
        val storage = job.lease.storage
        val raw = storage.width to storage.height
        val (width, height) = handInputSize(raw.first, raw.second, HandRealtime.INPUT_LONG_SIDE)
        if (pixelBytes != width * height * 4) {
            pixels?.close()
            pixels = HandPixelPool(width * height * 4)
            pixelBytes = width * height * 4
        }
        val out = checkNotNull(pixels).acquire()
        if (out == null) {
            job.lease.close()
            dropped.incrementAndGet()
            return
        }
        val start = System.nanoTime()
        try {
            job.converter.convert(job.camera, storage, out)
        } finally {
            job.lease.close()
        }
        conversionMs = (System.nanoTime() - start) / 1e6
        rawSizes[job.camera] = raw
        val frame = HandFrame(job.camera, job.ns, job.received, out, width, height, epoch,
            decodedAt = job.decodedAt, feedAgeMs = (job.decodedAt - job.received) / 1e6, codecMs = job.codecMs, imageMs = conversionMs)
        val (first, second) = job.pairing.add(job.camera, frame) ?: return
        try {
            recognise(first, second, job.thumbnail)
        } finally {
            first.pixels.close()
            second.pixels.close()
        }
    }

    private fun recognise(first: HandFrame, second: HandFrame, thumbnail: HandThumbnail) {
        val received = minOf(first.received, second.received)
        if (!HandRealtime.fresh(received, System.nanoTime())) {
            expired.incrementAndGet()
            return
        }
        val start = System.nanoTime()
        val frames = listOf(first, second)
        val images = frames.map { thumbnail.create(it) }
        latestPreview.set(HandPreview(first.ns, received, images, epoch))
        val sizes = frames.map { rawSizes[it.camera] }
        val detections = frames.map { frame ->
            val (rawWidth, rawHeight) = checkNotNull(rawSizes[frame.camera])
            checkNotNull(model).detect(frame.pixels.rgba, frame.width, frame.height).map { detection ->
                detection.copy(points = detection.points.map { rawHandSample(frame.camera, it, rawWidth, rawHeight, frame.width, frame.height) })
            }
        }
        // Camera 1 is "l", the left of the pair that reconstructHand takes.
        val tracking = HandRuntime.tracking
        val observations = tracking.associate(calibration, detections[1], detections[0], first.ns)
        val poses = tracking.process(observations, first.ns)
        val now = System.nanoTime()
        lastComputeMs = (now - start) / 1e6
        latest.set(HandDisplay(first.ns, now, received, images, detections, poses, (now - received) / 1e6, lastComputeMs, sizes, epoch))
        completed.incrementAndGet()
        status = "识别中 · ${tracking.associationStatus}"
        onDisplayChanged?.invoke()
    }

    /** Waits up to 10 s for the model; false when it could not be loaded. */
    fun awaitReady(): Boolean = ready.await(10, TimeUnit.SECONDS) && model != null && running

    fun freshInput(): Boolean = lastInput != 0L && System.nanoTime() - lastInput <= 1_000_000_000L

    fun snapshot(): HandDisplay? = latest.get()

    fun previewSnapshot(): HandPreview? = latestPreview.get()

    fun stopped(reason: String) {
        if (!running) return
        running = false
        status = "已停止 · $reason"
        onDisplayChanged?.invoke()
    }

    fun awaitStopped(ms: Long = 5_000): Boolean = stoppedLatch.await(ms, TimeUnit.MILLISECONDS)

    private companion object {
        val EPOCHS = AtomicLong()
    }
}
