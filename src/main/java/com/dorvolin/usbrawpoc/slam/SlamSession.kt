/*
 * Runs on two threads. The capture calls onCameraUnit and onImu, and the shared decoder worker
 * calls onPicture for each picture. The lock keeps IMU samples, stereo tracking and shutdown from
 * using the estimator, pairs and pool at once. Display and the callbacks are volatile so another
 * thread can read or replace them. stopped can be reached from a refused stream, a worker failure
 * or an outside caller, and its teardown runs once.
 */
package com.dorvolin.usbrawpoc.slam

import android.content.Context
import android.media.Image
import com.dorvolin.usbrawpoc.hand.HandSession
import com.dorvolin.usbrawpoc.parser.LatticeImuSample
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * Visual-inertial localisation over the live capture. Each camera's units are stamped with
 * SlamPictureClock and decoded by a SlamDecoder; the luma of every picture is copied into a
 * SlamGray, the two cameras are paired by SlamPairs and each pair goes to the estimator with the
 * IMU. Every decoded picture is also handed to the hand tap. A stream that SlamPictureClock or
 * SlamPairs refuses stops the session with their message.
 */
class SlamSession private constructor(
    private val estimator: VioEstimator,
    private val tap: HandSession,
    private val log: (String) -> Unit,
) : SlamInput {
    /**
     * The UI snapshot is replaced as a whole, so a reader never sees fields from two different
     * updates.
     */
    class Display(val visualUpdateHz: Double, val trackingMode: String, val message: String)

    @Volatile var display = Display(0.0, "initializing", "等待双目图像")
        private set
    @Volatile var onVisualPose: ((Long, DoubleArray, DoubleArray, String) -> Unit)? = null
    @Volatile var onMapChanged: ((SlamTrailCorrections) -> Unit)? = null
    @Volatile var onDisplayChanged: (() -> Unit)? = null

    @Volatile private var running = true
    val isRunning: Boolean get() = running
    private val stoppedLatch = CountDownLatch(1)
    private val lock = Any()
    private val pool = SlamPixelPool()
    private val pairs = SlamPairs()
    /**
     * There is one clock per camera, and onCameraUnit locks each clock on itself.
     */
    private val clocks = Array(2) { SlamPictureClock { message -> log(message) } }
    private val taps = arrayOfNulls<(Int, Long, Long, Image) -> Unit>(2)
    /**
     * If the worker fails, the session stops with the worker's message.
     */
    private val worker = SlamDecoder.Worker("slam-decoder") { stopped(it) }
    /**
     * Both decoders share one worker. taps holds what the hand session returns for each decoder,
     * and onPicture invokes it after pairing.
     */
    private val decoders = Array(2) { camera ->
        SlamDecoder(camera, { index, ns, received, image -> onPicture(index, ns, received, image) }, worker)
    }.also { decoders -> decoders.forEachIndexed { camera, decoder -> taps[camera] = tap.tap(decoder) } }
    private val poses = AtomicLong()
    private var windowStart = System.nanoTime()
    private var windowPoses = 0L
    private var mode = "initializing"

    override fun onCameraUnit(camera: Int, payload: ByteArray, width: Int, height: Int, sensorNs: Long, received: Long) {
        if (!running || camera !in 0..1) return
        val stamp = try {
            // stamp gives the time used for decoding and flags a missing reference picture. If it
            // throws IllegalArgumentException, the session stops.
            synchronized(clocks[camera]) { clocks[camera].stamp(payload, sensorNs) }
        } catch (failure: IllegalArgumentException) {
            stopped(failure.message ?: "SLAM: H.264 时间错误")
            return
        }
        if (stamp.referenceGap) update("recovering", "H.264 缺少参考图像，等待恢复")
        // This call only queues the unit. The picture arrives later, on the worker thread, through
        // onPicture.
        decoders[camera].decode(payload, width, height, stamp.ns, received)
    }

    override fun onImu(samples: List<LatticeImuSample>) {
        if (!running) return
        synchronized(lock) {
            for (sample in samples) {
                // Microseconds become nanoseconds, so 1_500 µs becomes 1_500_000 ns. Holding the
                // lock keeps these calls from interleaving with addStereo.
                estimator.addImu(sample.timestampUs * 1_000L, doubleArrayOf(sample.ax, sample.ay, sample.az), doubleArrayOf(sample.gx, sample.gy, sample.gz))
            }
        }
    }

    private fun onPicture(camera: Int, ns: Long, received: Long, image: Image) {
        if (!running) return
        try {
            synchronized(lock) {
                val plane = image.planes[0]
                val crop = image.cropRect
                // The buffer is sized to the crop, so a 640x480 crop takes 307200 bytes. Strides
                // and crop origin are passed along because the luma plane's rows can be wider than
                // the crop.
                val pixels = pool.acquire(crop.width() * crop.height())
                copySlamLuma(plane.buffer, plane.rowStride, plane.pixelStride, crop.left, crop.top, crop.width(), crop.height(), pixels)
                // The estimator's camera 0 is "l", which is device camera 1.
                val pair = pairs.add(1 - camera, SlamGray(ns, pixels, crop.width(), crop.height(), pool::recycle))
                // When add returns a pair, both images are closed after track, even if it throws,
                // which gives their pixels back to the pool.
                if (pair != null) pair.first.use { left -> pair.second.use { right -> track(left, right) } }
            }
        } catch (failure: IllegalArgumentException) {
            stopped(failure.message ?: "SLAM: 双目输入错误")
            return
        }
        // This runs outside the lock but still inside the decoder callback, while the image is
        // valid.
        taps[camera]?.invoke(camera, ns, received, image)
    }

    private fun track(left: SlamGray, right: SlamGray) {
        val pose = estimator.addStereo(left.ns, left.pixels, right.pixels, left.width, left.height)
        // The first change from initializing to tracking sends identity corrections.
        if (mode == "initializing" && pose.trackingMode == "tracking") onMapChanged?.invoke(SlamTrailCorrections.IDENTITY)
        onVisualPose?.invoke(left.ns, pose.position, pose.orientation, pose.trackingMode)
        poses.incrementAndGet()
        windowPoses++
        val now = System.nanoTime()
        // The rate is measured over whole seconds; a change of mode is shown at once.
        val second = now - windowStart >= 1_000_000_000L
        var hz = display.visualUpdateHz
        if (second) {
            // For example, 31 poses over 1.03 s gives about 30.1 Hz.
            hz = windowPoses * 1e9 / (now - windowStart)
            windowStart = now
            windowPoses = 0
        }
        if (second || pose.trackingMode != mode) {
            update(pose.trackingMode, "双目 ${left.width}x${left.height} · 位姿 ${poses.get()} · 启动丢弃 ${pairs.startupDiscarded}", hz)
        }
    }

    /**
     * This also sets mode, so a message from onCameraUnit changes what track compares against.
     */
    private fun update(trackingMode: String, message: String, hz: Double = display.visualUpdateHz) {
        mode = trackingMode
        display = Display(hz, trackingMode, message)
        onDisplayChanged?.invoke()
    }

    fun stopped(reason: String) {
        // The check and the set happen together under this monitor, so only the first caller goes
        // on to tear down.
        synchronized(this) {
            if (!running) return
            running = false
        }
        display = Display(0.0, "stopped", reason)
        log("SLAM 停止：$reason")
        // Decoders close first so their Release tasks are queued before worker.close. That close
        // keeps Release tasks, drops the other queued work and waits up to 2 s.
        decoders.forEach { it.close() }
        worker.close()
        // Taking the lock waits for an onPicture already running. Later calls return once running
        // is false.
        synchronized(lock) {
            pairs.close()
            pool.close()
            estimator.close()
        }
        onDisplayChanged?.invoke()
        // Callers of awaitStopped are released only after the teardown finishes.
        stoppedLatch.countDown()
    }

    fun awaitStopped(ms: Long): Boolean = stoppedLatch.await(ms, TimeUnit.MILLISECONDS)

    companion object {
        private val configs = AtomicLong()

        /** Writes the estimator's config for this calibration, then starts the estimator on it. */
        internal fun start(context: Context, calibration: SlamCalibration, tap: HandSession, log: (String) -> Unit): SlamSession {
            val template = context.assets.open("slam/estimator_template.yaml").bufferedReader().use { it.readText() }
            // Using both the time and a counter keeps two starts in the same millisecond from
            // sharing a directory.
            val directory = File(context.filesDir, "slam/config_${System.currentTimeMillis()}_${configs.incrementAndGet()}")
            calibration.write(directory, template)
            log("SLAM 配置 ${directory.name} · 标定 ${calibration.sha256.take(12)} · 基线 %.3f m".format(calibration.baselineM))
            return SlamSession(VioEstimator(directory), tap, log)
        }
    }
}
