/*
 * Records one USB capture session into a new timestamped directory under the app's external files
 * directory. In dual-UVC mode the data goes to a McapSessionWriter recording, which uses HDF5 when
 * the "recording" preference asks for it; otherwise it goes to a raw byte stream, and in both
 * modes the session ends with a meta.json summary. Producer threads wrap or copy their data as
 * DiskOp items, reserve each item's estimated size in a CaptureByteBudget and put it on a bounded
 * queue. A single daemon I/O thread drains that queue and does every file write. Counters guarded
 * by statsLock feed snapshot() and the metadata. close() ends the session once: it queues a Stop
 * op that flushes the queue, finishes the outputs, writes meta.json and records any failure in
 * finalizationError.
 */
package com.dorvolin.usbrawpoc.capture

import android.content.Context
import android.os.Process
import com.dorvolin.usbrawpoc.hdf5.Hdf5File
import com.dorvolin.usbrawpoc.parser.LatticeImuSample
import com.dorvolin.usbrawpoc.parser.LatticeLidarFrame
import com.dorvolin.usbrawpoc.parser.LatticeSessionSink
import com.dorvolin.usbrawpoc.parser.LatticeStreamStats
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * latticeDualUvc chooses the output: true creates a McapSessionWriter, false writes
 * raw_stream.bin. onTimestampWarning is handed to that writer and is also called from finishLocked
 * with a repair summary.
 */
class CaptureSessionWriter(
    context: Context,
    private val deviceInfo: UsbDeviceInfo,
    private val endpointSelection: EndpointSelection,
    private val bufferSizeBytes: Int,
    private val latticeDualUvc: Boolean = false,
    private val metrics: CapturePipelineMetrics? = null,
    private val onTimestampWarning: (String) -> Unit = {},
) : LatticeSessionSink {
    // The millisecond pattern names the session directory and fills the "created" metadata field,
    // so two sessions started in the same millisecond get the same directory name.
    private val dateFormat = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US)
    private val startedAtMillis = System.currentTimeMillis()
    private val baseDir = File(context.getExternalFilesDir(null), "ego_usb_sessions")
    private val sessionDir = File(
        baseDir,
        "session_${dateFormat.format(Date(startedAtMillis))}",
    )
    private val metadataFile = File(sessionDir, "meta.json")
    private val rawFile = File(sessionDir, "raw_stream.bin")
    // Read once at construction. It selects the writer format passed to McapSessionWriter and the
    // key names used in meta.json ("hdf5" or "mcap").
    private val useHdf5 = context.getSharedPreferences("recording", Context.MODE_PRIVATE)
        .getBoolean("hdf5", false)

    // Exactly one of rawOutput and mcapWriter is non-null; the init block chooses which from
    // latticeDualUvc.
    private val rawOutput: BufferedOutputStream?
    private val mcapWriter: McapSessionWriter?
    private val eyeEncoderLock = Any()
    // One encoder per eye index, 0 and 1, created lazily in writeEyeRaw10 while eyeEncoderLock is
    // held.
    private val eyeEncoders = arrayOfNulls<EyeH264Encoder>(2)
    // Guards every mutable counter below, the rate window and the per-stream arrays.
    private val statsLock = Any()

    // Totals and rate fields are only read or written while statsLock is held; windowBytes and
    // windowStartedAtMillis form the current one-second rate window.
    private var totalBytes = 0L
    private var readOperations = 0L
    private var readErrors = 0L
    private var currentBytesPerSecond = 0L
    private var peakBytesPerSecond = 0L
    private var windowBytes = 0L
    private var windowStartedAtMillis = startedAtMillis
    // Flips to true once in close(); checkOpen reads it to reject further writes.
    private val closed = AtomicBoolean(false)

    private var ostBytes = 0L
    // Indexed by H.264 streamId, which writeH264AccessUnit limits to 0 or 1.
    private val accessUnitCount = LongArray(2)
    private val cameraByteCount = LongArray(2)
    private var imuRows = 0L
    private var lidarPackets = 0L
    private val eyeCount = LongArray(2)
    private var audioBytes = 0L
    // Defaults reported in metadata until writePcm sees a positive value for each field.
    private var audioSampleRate = 16_000
    private var audioChannels = 2
    private var audioBits = 16
    // Written by updateProtocolStats and read without a lock by close, finishLocked and
    // writeMetadata, so it is volatile and each reader copies it to a local first.
    @Volatile
    private var protocolStats: LatticeStreamStats? = null

    val sessionId: String = sessionDir.name
    val metadataFilePath: String = metadataFile.absolutePath
    // Assigned in init: the recording file's path in dual-UVC mode, otherwise raw_stream.bin.
    val rawFilePath: String
    // The queue holds at most DISK_QUEUE_CAPACITY ops, while diskBytes bounds their memory.
    // diskQueueDepth counts data ops from just before they are offered until they are taken, and
    // Stop is never counted. diskOfferBlocks counts the times the first, non-blocking offer
    // failed.
    private val diskQueue = ArrayBlockingQueue<DiskOp>(DISK_QUEUE_CAPACITY)
    private val diskQueueDepth = AtomicLong(0)
    private val diskQueuePeak = AtomicLong(0)
    private val diskOfferBlocks = AtomicLong(0)

    // Null means a clean end. It is set from the closing thread and from the I/O thread in
    // finishLocked, which is why it is volatile.
    @Volatile
    var finalizationError: String? = null
        private set

    init {
        // mkdirs returns false when the directory already exists, so a name clash also aborts
        // construction.
        if (!sessionDir.mkdirs()) {
            error("Failed to create capture directory: ${sessionDir.absolutePath}")
        }

        // Dual-UVC mode stores the streams through McapSessionWriter and opens no raw stream; the
        // empty string argument is passed as it stands.
        if (latticeDualUvc) {
            rawOutput = null
            mcapWriter = McapSessionWriter(sessionDir, sessionId, "lattice_uvc", "", onTimestampWarning, useHdf5)
            rawFilePath = mcapWriter.file.absolutePath
        } else {
            // A 1 MiB buffer batches the many small USB reads into larger file writes.
            rawOutput = BufferedOutputStream(
                FileOutputStream(rawFile),
                OUTPUT_BUFFER_BYTES,
            )
            mcapWriter = null
            rawFilePath = rawFile.absolutePath
        }
    }

    // Holds the first Throwable from the I/O thread; compareAndSet keeps later failures from
    // replacing it.
    private val ioFailure = AtomicReference<Throwable?>(null)
    // Reserved in enqueue for each data op and released after the op is written or discarded, so
    // queued memory stays bounded.
    private val diskBytes = CaptureByteBudget()
    // Declared after the init block, so the thread starts only once rawOutput and mcapWriter are
    // assigned.
    private val ioThread = thread(
        name = "ego-capture-io",
        isDaemon = true,
    ) {
        runCatching {
            Process.setThreadPriority(Process.THREAD_PRIORITY_MORE_FAVORABLE)
            drainDiskQueue()
        }.onFailure { failure ->
            ioFailure.compareAndSet(null, failure)
            while (true) {
                val op = diskQueue.poll() ?: break
                if (op is DiskOp.Stop) op.done.countDown() else diskBytes.release(op.bytesHeld())
                diskQueueDepth.updateAndGet { (it - 1L).coerceAtLeast(0L) }
            }
            metrics?.setDiskQueueDepth(0)
        }
    }

    // Stays true until the I/O thread returns after handling Stop or after it fails.
    val isWriting: Boolean
        get() = ioThread.isAlive

    // copyOf gives the queued op its own array, so the caller may reuse buffer at once. A length
    // beyond buffer.size pads the copy with zeros, and a negative length throws. The call can
    // block while the byte budget is full.
    fun write(buffer: ByteArray, length: Int): CaptureStats {
        checkOpen()
        enqueue(DiskOp.Raw(buffer.copyOf(length)))
        return recordUsbRead(length)
    }

    // Counts a USB read without queuing any bytes; write() calls it after queuing the copy.
    fun recordUsbRead(length: Int): CaptureStats {
        checkOpen()
        return synchronized(statsLock) {
            recordReadLocked(length)
            snapshotLocked()
        }
    }

    // Only the byte count is kept; the packet bytes are not stored.
    override fun writeOstPacket(rawPacket: ByteArray) {
        checkOpen()
        synchronized(statsLock) {
            ostBytes += rawPacket.size
        }
    }

    override fun writeH264AccessUnit(
        streamId: Int,
        payload: ByteArray,
        width: Int,
        height: Int,
        frameSequence: Long,
        timestampUs: Long,
        isKeyFrame: Boolean,
    ) {
        checkOpen()
        // Calls in raw mode, for stream ids other than 0 or 1, or with empty payloads are dropped
        // without an error. The payload array itself is queued, so the caller must not change it
        // afterwards.
        if (mcapWriter == null || streamId !in 0..1 || payload.isEmpty()) return
        enqueue(DiskOp.H264(streamId, frameSequence, payload, width, height, timestampUs, isKeyFrame))
    }

    override fun writePcm(
        payload: ByteArray,
        sampleRate: Int,
        channels: Int,
        bits: Int,
        timestampUs: Long,
        micMask: Int,
    ) {
        checkOpen()
        // Audio totals are counted in both modes, and format fields change only for positive
        // values: sampleRate 0 leaves 16000 in place.
        synchronized(statsLock) {
            audioBytes += payload.size
            if (sampleRate > 0) audioSampleRate = sampleRate
            if (channels > 0) audioChannels = channels
            if (bits > 0) audioBits = bits
        }
        if (mcapWriter == null || payload.isEmpty()) return
        // Unlike the H.264 path, the payload is copied before it is queued.
        enqueue(DiskOp.Pcm(payload.copyOf(), sampleRate, channels, bits, timestampUs, micMask))
    }

    override fun writeImuSamples(samples: List<LatticeImuSample>) {
        checkOpen()
        // The samples list is queued by reference and read later on the I/O thread.
        if (samples.isEmpty() || mcapWriter == null) return
        enqueue(DiskOp.Imu(samples))
    }

    override fun writeEyeRaw10(
        eyeIndex: Int,
        packedRaw10: ByteArray,
        timestampUs: Long,
        frameIndex: Long,
    ) {
        checkOpen()
        if (mcapWriter == null || eyeIndex !in 0..1 || packedRaw10.isEmpty()) return
        // The lock covers only finding or creating the encoder; encode() runs on the caller's
        // thread outside it. Encoded frames come back through enqueueEncodedEye.
        val encoder = synchronized(eyeEncoderLock) {
            eyeEncoders[eyeIndex] ?: EyeH264Encoder(eyeIndex, ::enqueueEncodedEye).also {
                eyeEncoders[eyeIndex] = it
            }
        }
        val start = System.nanoTime()
        encoder.encode(packedRaw10, timestampUs, frameIndex)
        // Times the encode call in microseconds (nanoseconds divided by 1000).
        metrics?.eyeEnqueue?.note((System.nanoTime() - start) / 1_000L)
    }

    // Keeps only the most recent stats; close, finishLocked and writeMetadata read it.
    override fun updateProtocolStats(stats: LatticeStreamStats) {
        protocolStats = stats
    }

    // Has no checkOpen, so errors can still be counted after close. It also advances the rate
    // window, so the current rate updates even when no bytes arrive.
    fun recordReadError(): CaptureStats {
        return synchronized(statsLock) {
            readErrors += 1
            updateRateWindow()
            snapshotLocked()
        }
    }

    fun snapshot(): CaptureStats {
        return synchronized(statsLock) { snapshotLocked() }
    }

    fun close(reason: String): CaptureStats {
        // Only the first call finalizes; later calls return the current snapshot.
        if (!closed.compareAndSet(false, true)) return snapshot()
        val protocol = protocolStats
        // Any loss reported by the parser marks the session. For example, 3 lost packets, 0 CRC
        // errors and 1 dropped access unit give "reason:input_loss:ost=3,crc=0,rgb=1".
        if (protocol != null && (protocol.lostPackets > 0 || protocol.ostCrcErrors > 0 || protocol.droppedAccessUnits > 0)) {
            finalizationError = "$reason:input_loss:ost=${protocol.lostPackets}," +
                "crc=${protocol.ostCrcErrors},rgb=${protocol.droppedAccessUnits}"
        }
        // Encoders are closed before Stop is queued, so any frame they emit while closing goes
        // through enqueue ahead of Stop; enqueue has no checkOpen, so this still works after
        // closed is set. Each encoder failure overwrites the earlier message.
        eyeEncoders.filterNotNull().forEach { encoder ->
            runCatching { encoder.close() }.onFailure {
                finalizationError = "$reason:eye_encoder_error:${it.message}"
            }
        }
        val done = CountDownLatch(1)
        // Stop carries the error text if one is set, else the plain reason; finishLocked uses it
        // as a message prefix and writeMetadata stores it as end_reason.
        val stop = DiskOp.Stop(finalizationError ?: reason, done)
        // Stop skips the byte budget and the depth counter. The offer is retried every 100 ms
        // while the thread is healthy, so a full queue cannot stall close forever, and no wait
        // happens if the thread has already failed.
        while (ioFailure.get() == null && ioThread.isAlive) {
            if (diskQueue.offer(stop, QUEUE_HEALTH_POLL_MS, TimeUnit.MILLISECONDS)) {
                if (!done.await(30, TimeUnit.SECONDS)) finalizationError = "$reason:storage_drain_timeout"
                break
            }
        }
        // A thread still alive after 5 s leaves the files possibly unfinished; the error records
        // that.
        ioThread.join(5_000)
        if (ioThread.isAlive) finalizationError = "$reason:storage_still_writing"
        // An I/O failure replaces any earlier message with the exception class name. If the thread
        // has ended, outputs are closed and metadata is written here instead, each step in its own
        // runCatching so one failure does not skip the others.
        ioFailure.get()?.let {
            finalizationError = "$reason:io_error:${it.javaClass.simpleName}"
            if (!ioThread.isAlive) {
                runCatching { rawOutput?.close() }
                runCatching { mcapWriter?.finish(0L, 0L) }
                runCatching { writeMetadata(finalizationError ?: reason) }
            }
        }
        return snapshot()
    }

    // Waits for budget space in 10 ms sleeps and fails fast if the I/O thread has failed or died.
    // An interrupt is re-asserted before the exception, so the caller can still see it.
    private fun enqueue(op: DiskOp) {
        val held = op.bytesHeld()
        while (!diskBytes.reserve(held)) {
            ioFailure.get()?.let { throw IllegalStateException("Capture storage writer failed", it) }
            if (!ioThread.isAlive) {
                error("Capture storage writer stopped unexpectedly")
            }
            try {
                Thread.sleep(10)
            } catch (error: InterruptedException) {
                Thread.currentThread().interrupt()
                throw IllegalStateException("Capture storage enqueue interrupted", error)
            }
        }
        // If queuing fails, the reservation is given back so the budget does not leak, and
        // getOrThrow rethrows the failure.
        runCatching { enqueueReserved(op) }.onFailure { diskBytes.release(held) }.getOrThrow()
    }

    private fun enqueueReserved(op: DiskOp) {
        ioFailure.get()?.let { throw IllegalStateException("Capture storage writer failed", it) }
        // Depth is raised before the offer so that the peak includes ops waiting for space; every
        // failure path below lowers it again.
        val depth = diskQueueDepth.incrementAndGet()
        diskQueuePeak.updateAndGet { maxOf(it, depth) }
        metrics?.setDiskQueueDepth(depth.toInt())

        // Fast path: a free slot takes the op without waiting.
        if (diskQueue.offer(op)) return

        diskOfferBlocks.incrementAndGet()
        // The queue is full: retry with 100 ms timeouts, checking I/O health between attempts, so
        // a dead writer turns into an exception rather than a permanent block.
        while (true) {
            ioFailure.get()?.let {
                diskQueueDepth.updateAndGet { value -> (value - 1L).coerceAtLeast(0L) }
                throw IllegalStateException("Capture storage writer failed", it)
            }
            if (!ioThread.isAlive) {
                diskQueueDepth.updateAndGet { value -> (value - 1L).coerceAtLeast(0L) }
                error("Capture storage writer stopped unexpectedly")
            }
            try {
                if (diskQueue.offer(op, QUEUE_HEALTH_POLL_MS, TimeUnit.MILLISECONDS)) return
            } catch (error: InterruptedException) {
                diskQueueDepth.updateAndGet { value -> (value - 1L).coerceAtLeast(0L) }
                Thread.currentThread().interrupt()
                throw IllegalStateException("Capture storage enqueue interrupted", error)
            }
        }
    }

    private fun drainDiskQueue() {
        while (true) {
            // take() blocks while the queue is empty, so this thread idles between ops.
            val op = diskQueue.take()
            val stop = op is DiskOp.Stop
            // Stop never raised the depth, so it must not lower it either.
            if (!stop) {
                val depth = diskQueueDepth.updateAndGet { (it - 1L).coerceAtLeast(0L) }
                metrics?.setDiskQueueDepth(depth.toInt())
            }
            try {
                when (op) {
                    is DiskOp.Raw -> rawOutput?.write(op.bytes)
                    is DiskOp.H264 -> writeH264Locked(op)
                    is DiskOp.Imu -> writeImuLocked(op.samples)
                    is DiskOp.Pcm -> writePcmLocked(op)
                    is DiskOp.EyeH264 -> writeEyeLocked(op)
                    is DiskOp.Lidar -> writeLidarLocked(op)
                    is DiskOp.Stop -> {
                        // close() waits on this latch. It is released once finalization ends, after
                        // metadata is written or when a step throws; close() then joins the thread,
                        // which records the failure.
                        try { finishLocked(op.reason) } finally { op.done.countDown() }
                    }
                }
            } finally {
                // The budget is released even when a write throws; the exception then leaves
                // drainDiskQueue and reaches the thread's onFailure handler.
                if (!stop) diskBytes.release(op.bytesHeld())
            }
            // Returning after Stop ends the thread, which makes isWriting false.
            if (stop) return
        }
    }

    // Runs only on the I/O thread, from drainDiskQueue or finishLocked. The counts are raised
    // before the write, so an access unit is counted even if writeCamera throws; the IMU, eye and
    // lidar paths count only after a successful write.
    private fun writeH264Locked(op: DiskOp.H264) {
        synchronized(statsLock) {
            cameraByteCount[op.streamId] += op.payload.size
            accessUnitCount[op.streamId] += 1
        }
        val start = System.nanoTime()
        mcapWriter?.writeCamera(op.streamId, op.payload, op.width, op.height, op.timestampUs, op.isKeyFrame, op.frameSequence)
        metrics?.noteMcapWriteUs((System.nanoTime() - start) / 1_000L)
    }

    private fun writeImuLocked(samples: List<LatticeImuSample>) {
        val start = System.nanoTime()
        mcapWriter?.writeImu(samples)
        metrics?.noteMcapWriteUs((System.nanoTime() - start) / 1_000L)
        synchronized(statsLock) { imuRows += samples.size }
    }

    private fun writePcmLocked(op: DiskOp.Pcm) {
        val start = System.nanoTime()
        mcapWriter?.writeAudioPcm(op.payload, op.sampleRate, op.channels, op.bits, op.timestampUs, op.micMask)
        metrics?.noteMcapWriteUs((System.nanoTime() - start) / 1_000L)
    }

    // Passed to each EyeH264Encoder as its output callback. It runs on whichever thread the
    // encoder calls it from and can block in enqueue while the budget is full.
    private fun enqueueEncodedEye(frame: EncodedEyeFrame) {
        enqueue(DiskOp.EyeH264(frame.eyeIndex, frame.payload, frame.timestampUs, frame.frameIndex, frame.raw10Max, frame.isKeyFrame))
    }

    private fun writeEyeLocked(op: DiskOp.EyeH264) {
        val start = System.nanoTime()
        mcapWriter?.writeEyeH264(op.eyeIndex, op.payload, op.timestampUs, op.frameIndex, op.raw10Max, op.isKeyFrame)
        metrics?.noteMcapWriteUs((System.nanoTime() - start) / 1_000L)
        synchronized(statsLock) { eyeCount[op.eyeIndex] += 1 }
    }

    override fun writeLidarTof0(frame: LatticeLidarFrame) {
        checkOpen()
        if (mcapWriter == null) return
        // Prefer the feature-18 recording snapshot when one is available.
        val recordingFrame = frame.feature18?.recordingSnapshot()
            ?.asLidarFrame() ?: frame
        // The size of the chosen frame, including any feature18 storage, sets how much budget
        // bytesHeld charges.
        enqueue(DiskOp.Lidar(recordingFrame))
    }

    private fun writeLidarLocked(op: DiskOp.Lidar) {
        val start = System.nanoTime()
        mcapWriter?.writeLidarTof0(op.frame)
        metrics?.noteMcapWriteUs((System.nanoTime() - start) / 1_000L)
        synchronized(statsLock) { lidarPackets += 1 }
    }

    // Stop has already been taken, so poll() only writes ops that were queued behind it and stops
    // at the first empty check. Outputs are finished before metadata because writeMetadata reads
    // the file length and the timestamp counters.
    private fun finishLocked(reason: String) {
        while (true) {
            val op = diskQueue.poll() ?: break
            try {
                when (op) {
                    is DiskOp.Raw -> rawOutput?.write(op.bytes)
                    is DiskOp.H264 -> writeH264Locked(op)
                    is DiskOp.Imu -> writeImuLocked(op.samples)
                    is DiskOp.Pcm -> writePcmLocked(op)
                    is DiskOp.EyeH264 -> writeEyeLocked(op)
                    is DiskOp.Lidar -> writeLidarLocked(op)
                    is DiskOp.Stop -> Unit
                }
            } finally {
                if (op !is DiskOp.Stop) diskBytes.release(op.bytesHeld())
            }
        }
        rawOutput?.close()
        val protocol = protocolStats
        // Passes the parser's dropped access-unit count, or 0 when no stats arrived.
        mcapWriter?.finish(protocol?.droppedAccessUnits ?: 0, 0)
        mcapWriter?.let {
            if (it.timestampRepairs > 0) {
                onTimestampWarning(
                    "Timestamp repair summary: ${it.timestampRepairs} corrected; " +
                        "original sensor timestamps retained in recording"
                )
            }
            // Timestamp problems are recorded only if no earlier error is set: 2 regressions and 0
            // invalid give "reason:device_timestamp_warning:backwards=2,invalid=0".
            if (finalizationError == null && (it.timestampRegressions > 0 || it.invalidTimestamps > 0)) {
                finalizationError = "$reason:device_timestamp_warning:backwards=" +
                    "${it.timestampRegressions},invalid=${it.invalidTimestamps}"
            }
        }
        writeMetadata(finalizationError ?: reason)
    }

    // Caller must hold statsLock.
    private fun recordReadLocked(length: Int) {
        totalBytes += length
        readOperations += 1
        windowBytes += length
        updateRateWindow()
    }

    private fun snapshotLocked(): CaptureStats {
        // The floor of 1 ms prevents division by zero. For example, 5,000,000 bytes over 2,500 ms
        // gives an average of 2,000,000 bytes/s.
        val elapsed = (System.currentTimeMillis() - startedAtMillis).coerceAtLeast(1)
        val average = totalBytes * 1_000L / elapsed
        return CaptureStats(
            sessionId = sessionId,
            rawFilePath = rawFilePath,
            metadataFilePath = metadataFilePath,
            totalBytes = totalBytes,
            readOperations = readOperations,
            readErrors = readErrors,
            currentBytesPerSecond = currentBytesPerSecond,
            averageBytesPerSecond = average,
            peakBytesPerSecond = peakBytesPerSecond,
            elapsedMillis = elapsed,
        )
    }

    // The window closes only on a call made at least 1 s after it opened, so currentBytesPerSecond
    // stays unchanged between such calls. For example, 3,000,000 bytes over 1,500 ms gives
    // 2,000,000 bytes/s, and a new window opens at now.
    private fun updateRateWindow() {
        val now = System.currentTimeMillis()
        val window = now - windowStartedAtMillis
        if (window >= 1_000L) {
            currentBytesPerSecond = windowBytes * 1_000L / window
            if (currentBytesPerSecond > peakBytesPerSecond) {
                peakBytesPerSecond = currentBytesPerSecond
            }
            windowBytes = 0L
            windowStartedAtMillis = now
        }
    }

    // Runs on the I/O thread from finishLocked, or on the closing thread after an I/O failure. It
    // takes a consistent stats snapshot under statsLock.
    private fun writeMetadata(reason: String) {
        val stats = synchronized(statsLock) { snapshotLocked() }
        val protocol = protocolStats
        val loss = protocol?.let {
            JSONObject()
                .put("lost_packets", it.lostPackets)
                .put("duplicate_packets", it.duplicatePackets)
                .put("ost_crc_errors", it.ostCrcErrors)
                .put("dropped_aus", it.droppedAccessUnits)
                .put("bad_imu_frames", it.badImuFrames)
        } ?: JSONObject()
        val root = JSONObject()
            .put("session_id", sessionId)
            .put("created", dateFormat.format(Date(startedAtMillis)))
            .put("started_at_millis", startedAtMillis)
            .put("ended_at_millis", System.currentTimeMillis())
            .put("end_reason", reason)
            .put("format", if (latticeDualUvc) if (useHdf5) Hdf5File.SCHEMA else "ego.recording.v1" else "usb_raw")
            .put("layout", if (latticeDualUvc) "Raw Data/${mcapWriter?.file?.name}" else rawFile.name)
            .put("recording_outputs", if (latticeDualUvc) if (useHdf5) "hdf5_only" else "mcap_only" else "raw_stream")
            .put(if (useHdf5) "hdf5" else "mcap", mcapWriter?.file?.absolutePath ?: JSONObject.NULL)
            .put(if (useHdf5) "hdf5_bytes" else "mcap_bytes", mcapWriter?.file?.length() ?: 0L)
            .put("raw_file", if (latticeDualUvc) JSONObject.NULL else rawFile.name)
            .put("raw_file_size_bytes", if (latticeDualUvc) 0L else rawFile.length())
            .put("buffer_size_bytes", bufferSizeBytes)
            .put("total_usb_bytes", stats.totalBytes)
            .put("read_operations", stats.readOperations)
            .put("read_errors", stats.readErrors)
            .put("average_bytes_per_second", stats.averageBytesPerSecond)
            .put("peak_bytes_per_second", stats.peakBytesPerSecond)
            .put("ost_bytes_seen", ostBytes)
            .put("timestamp_repairs", mcapWriter?.timestampRepairs ?: 0L)
            .put("timestamp_regressions", mcapWriter?.timestampRegressions ?: 0L)
            .put("invalid_timestamps", mcapWriter?.invalidTimestamps ?: 0L)
            .put("disk_queue_peak", diskQueuePeak.get())
            .put("disk_offer_blocks", diskOfferBlocks.get())
            .put("au_count", JSONObject().put("0", accessUnitCount[0]).put("1", accessUnitCount[1]))
            .put("camera_bytes", JSONObject().put("0", cameraByteCount[0]).put("1", cameraByteCount[1]))
            .put("audio_bytes", audioBytes)
            .put("audio", JSONObject().put("sample_rate", audioSampleRate).put("channels", audioChannels).put("bits", audioBits))
            .put("imu_rows", imuRows)
            .put("index_len", accessUnitCount.sum())
            .put("has_lidar", lidarPackets > 0)
            .put("lidar_packets", lidarPackets)
            .put("has_eye", eyeCount[0] > 0 || eyeCount[1] > 0)
            .put("eye_count", JSONObject().put("eye_left", eyeCount[0]).put("eye_right", eyeCount[1]))
            .put("eye_encoding", "h264_mono8_p999_temporal_white_scaled")
            .put("eye_bitrate_bps_per_stream", 1_000_000)
            .put("modalities", JSONObject()
                .put("rgb_left", accessUnitCount[1] > 0)
                .put("rgb_right", accessUnitCount[0] > 0)
                .put("imu", imuRows > 0)
                .put("microphone", audioBytes > 0)
                .put("lidar", lidarPackets > 0)
                .put("eye_tracking", eyeCount[0] > 0 || eyeCount[1] > 0))
            .put("loss", loss)
            .put("device", deviceToJson())
            .put("selected_endpoint", endpointToJson())
        // The per-stream section is added only if the parser ever reported stats.
        protocol?.let {
            root.put("streams", JSONObject()
                .put("cam0_uvc_frames", it.cam0UvcFrames)
                .put("cam1_uvc_frames", it.cam1UvcFrames)
                .put("ost_packets", it.ostPackets)
                .put("cam0_aus", it.cam0AccessUnits)
                .put("cam1_aus", it.cam1AccessUnits)
                .put("audio_bytes", it.audioBytes)
                .put("imu_samples", it.imuSamples)
                .put("lidar_frames", it.lidarFrames)
                .put("lidar_invalid_packets", it.lidarInvalidPackets)
                .put("lidar_empty_packets", it.lidarEmptyPackets))
        }

        // The JSON is written to a .partial file, synced to disk and then renamed over meta.json,
        // so a complete meta.json only appears once the write succeeds. A failed rename throws.
        val partial = File(sessionDir, "${metadataFile.name}.partial")
        FileOutputStream(partial).use { stream ->
            stream.write(root.toString(2).toByteArray(Charsets.UTF_8))
            stream.fd.sync()
        }
        if (!partial.renameTo(metadataFile)) error("Failed to finalize session metadata")
    }

    // Copies every interface of deviceInfo, with each interface's endpoints, into nested arrays.
    private fun deviceToJson(): JSONObject {
        return JSONObject()
            .put("device_name", deviceInfo.deviceName)
            .put("vendor_id", deviceInfo.vendorId)
            .put("product_id", deviceInfo.productId)
            .put("device_class", deviceInfo.deviceClass)
            .put("device_subclass", deviceInfo.deviceSubclass)
            .put("device_protocol", deviceInfo.deviceProtocol)
            .put(
                "interfaces",
                JSONArray(
                    deviceInfo.interfaces.map { usbInterface ->
                        JSONObject()
                            .put("index", usbInterface.index)
                            .put("id", usbInterface.id)
                            .put("alternate_setting", usbInterface.alternateSetting)
                            .put("interface_class", usbInterface.interfaceClass)
                            .put("interface_subclass", usbInterface.interfaceSubclass)
                            .put("interface_protocol", usbInterface.interfaceProtocol)
                            .put(
                                "endpoints",
                                JSONArray(
                                    usbInterface.endpoints.map { endpoint ->
                                        JSONObject()
                                            .put("index", endpoint.index)
                                            .put("address", endpoint.address)
                                            .put("attributes", endpoint.attributes)
                                            .put("direction", endpoint.direction)
                                            .put("type", endpoint.type)
                                            .put("max_packet_size", endpoint.maxPacketSize)
                                            .put("interval", endpoint.interval)
                                    },
                                ),
                            )
                    },
                ),
            )
    }

    // Describes only the endpoint chosen for this capture.
    private fun endpointToJson(): JSONObject {
        val endpoint = endpointSelection.endpointInfo
        return JSONObject()
            .put("interface_index", endpointSelection.interfaceIndex)
            .put("interface_id", endpointSelection.interfaceId)
            .put("alternate_setting", endpointSelection.alternateSetting)
            .put("endpoint_index", endpointSelection.endpointIndex)
            .put("address", endpoint.address)
            .put("direction", endpoint.direction)
            .put("type", endpoint.type)
            .put("max_packet_size", endpoint.maxPacketSize)
    }

    // Throws IllegalStateException once close() has started.
    private fun checkOpen() {
        check(!closed.get()) { "Capture session is already closed." }
    }

    // Estimated memory held by a queued op, charged against the disk byte budget.
    private fun DiskOp.bytesHeld(): Long = 256L + when (this) {
        is DiskOp.Raw -> bytes.size.toLong()
        is DiskOp.H264 -> payload.size.toLong()
        is DiskOp.Pcm -> payload.size.toLong()
        is DiskOp.EyeH264 -> payload.size.toLong()
        is DiskOp.Imu -> samples.size * 128L
        is DiskOp.Lidar -> (frame.feature18?.rawStorageBytes ?: 0L) + (frame.tof0.size * 2L) +
            (frame.mode17?.size ?: 0) + ((frame.calibratedDepthMeters?.size ?: 0) * 4L)
        is DiskOp.Stop -> 0L
    }

    // Each subtype must be handled in drainDiskQueue, finishLocked and bytesHeld.
    private sealed interface DiskOp {
        /**
         * The latch lets close() wait until finalization ends; Stop is never charged to the
         * budget.
         */
        class Stop(val reason: String, val done: CountDownLatch) : DiskOp
        class Raw(val bytes: ByteArray) : DiskOp
        class H264(
            val streamId: Int,
            val frameSequence: Long,
            val payload: ByteArray,
            val width: Int,
            val height: Int,
            val timestampUs: Long,
            val isKeyFrame: Boolean,
        ) : DiskOp
        class EyeH264(
            val eyeIndex: Int,
            val payload: ByteArray,
            val timestampUs: Long,
            val frameIndex: Long,
            val raw10Max: Int,
            val isKeyFrame: Boolean,
        ) : DiskOp
        class Imu(val samples: List<LatticeImuSample>) : DiskOp
        class Lidar(val frame: LatticeLidarFrame) : DiskOp
        class Pcm(
            val payload: ByteArray,
            val sampleRate: Int,
            val channels: Int,
            val bits: Int,
            val timestampUs: Long,
            val micMask: Int,
        ) : DiskOp
    }

    companion object {
        /**
         * The queue count is capped by DISK_QUEUE_CAPACITY and its memory by the diskBytes budget;
         * QUEUE_HEALTH_POLL_MS sets how often blocked offers recheck the I/O thread's health.
         */
        private const val OUTPUT_BUFFER_BYTES = 1024 * 1024
        private const val QUEUE_HEALTH_POLL_MS = 100L
        private const val DISK_QUEUE_CAPACITY = 1024
    }
}
