/*
 * Builds a replay index from an HDF5 recording, then serves single payload rows that the index
 * entries point at. index opens its own Hdf5File and checks the root attributes. It then walks
 * each group in STREAMS, validating dataset shapes, unit attributes and column row counts, and
 * reads integer columns in batches of up to 1024 rows into frame, IMU and audio entries. Frame and
 * audio entries record their payload dataset path and row. payload later reads those rows through
 * one cached Hdf5File, guarded by the object's monitor and released by close.
 */
package com.dorvolin.usbrawpoc.hdf5

import com.dorvolin.usbrawpoc.replay.IndexedAudioChunk
import com.dorvolin.usbrawpoc.replay.IndexedEncodedFrame
import com.dorvolin.usbrawpoc.replay.IndexedImuSample
import com.dorvolin.usbrawpoc.replay.ReplayIndexBudget
import com.dorvolin.usbrawpoc.replay.ReplaySessionIndex
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CancellationException

/** Bounded HDF5 session indexer and random payload reader. */
class Hdf5SessionReader : AutoCloseable {
    /**
     * The cached handle and the file it came from; open and close always set or clear them
     * together.
     */
    private var input: Hdf5File? = null
    private var source: File? = null

    @Synchronized private fun open(file: File): Hdf5File {
        // Reopens only when a different file is requested, so repeated reads from one recording
        // reuse a single handle.
        if (source != file || input == null) {
            // The old handle is released before the fields are overwritten.
            close()
            input = Hdf5File(file)
            source = file
        }
        return input!!
    }

    @Synchronized override fun close() {
        // The fields are cleared even when closing throws, so the next open starts fresh.
        try { input?.close() } finally { input = null; source = null }
    }

    /**
     * length comes from the index entry: 0 returns the row as stored, and a positive value must
     * match the row or trim it.
     */
    @Synchronized fun payload(file: File, dataset: String, row: Long, length: Int): ByteArray {
        val hdf5 = open(file); var bytes = hdf5.read(dataset, row)
        require(bytes.isNotEmpty()) { "Empty HDF5 payload" }
        // Datasets ending in /rgb must begin with a three-byte or four-byte Annex-B start code, 00
        // 00 01 or 00 00 00 01.
        if (dataset.endsWith("/rgb")) require(bytes.size >= 4 && bytes[0] == 0.toByte() && bytes[1] == 0.toByte() && (bytes[2] == 1.toByte() || (bytes[2] == 0.toByte() && bytes[3] == 1.toByte()))) { "HDF5 frame is not H.264 Annex-B" }
        // A first shape element of 2 marks variable-length rows (see the shape message in index),
        // so the stored row is the whole payload and any size difference is an error rather than
        // padding.
        if (length > 0 && hdf5.shape(dataset)[0] == 2L) require(length == bytes.size) { "HDF5 variable payload length mismatch" }
        if (length == 0) return bytes
        require(length > 0 && length <= bytes.size) { "Invalid HDF5 payload length" }
        // Padded rows are trimmed; a 4096-byte row with length 3000 returns its first 3000 bytes.
        if (length != bytes.size) bytes = bytes.copyOf(length)
        return bytes
    }

    /**
     * Uses a separate Hdf5File, closed by use on return or exception, independent of the handle
     * cached for payload.
     */
    fun index(file: File, topics: Set<String>, cancelled: () -> Boolean): ReplaySessionIndex = Hdf5File(file).use { input ->
        val schema = input.attr("/", "schema")
        val draft = schema == Hdf5File.SCHEMA
        // When the schema attribute is empty, the file is accepted only if its format,
        // schema_version and h5_output_format attributes all match.
        val observe = schema.isEmpty() && input.attr("/", "format") == "echolab.recording" && input.attr("/", "schema_version") == "glove-observe-state.ver2" && input.attr("/", "h5_output_format") == "ver2"
        require(draft || observe) { "Unsupported HDF5 schema; time/units cannot be guessed" }
        // Only an explicit "false" rejects the file.
        require(input.attr("/", "complete") != "false") { "HDF5 recording was not finalized; preserve it for recovery" }
        // One list per requested topic; camera and LiDAR groups for other topics are skipped
        // below.
        val output = topics.associateWith { mutableListOf<IndexedEncodedFrame>() }
        val imu = mutableListOf<IndexedImuSample>(); val pcm = mutableListOf<IndexedAudioChunk>()
        val budget = ReplayIndexBudget()
        for ((prefix, streamTopic) in STREAMS) {
            // IMU and audio groups are indexed even when their topics are not requested, since
            // they fill their own lists.
            if (streamTopic !in topics && !prefix.endsWith("/imu") && !prefix.endsWith("/audio")) continue
            // LiDAR uses the raw dataset when it has a shape, otherwise points; camera and eye
            // groups use rgb.
            val kind = if (prefix.endsWith("/imu")) "data" else if (prefix.endsWith("/audio")) "pcm" else if (prefix.endsWith("/lidar")) if (input.shape("$prefix/raw").isNotEmpty()) "raw" else "points" else "rgb"
            val payload = "$prefix/$kind"
            val shape = input.shape(payload)
            // An empty shape means the dataset is absent, so the stream is skipped.
            if (shape.isEmpty()) continue
            require(shape[1] in 0..Int.MAX_VALUE.toLong()) { "HDF5 sample count too large" }
            val count = shape[1]; if (count == 0L) continue
            // Reserve the per-sample index memory budget.
            budget.reserve(Math.multiplyExact(count, if (kind == "data") 384L else 480L))
            // Times are stored without conversion, so both units must be declared exactly.
            require(input.attr(prefix, "time_unit") == "device_nanoseconds" && input.attr(prefix, "sys_time_unit") == "ns_since_unix_epoch") { "$prefix: explicit device/host time units required" }
            val columns = mutableListOf("time", "sys_time")
            // Optional columns are read only when present; absent ones fall back to per-row
            // defaults below.
            val optional = listOf("sensor_time", "frame_sequence", "seq", "len", "display_white").filter { input.shape("$prefix/$it").isNotEmpty() }
            var codec = ""
            when (kind) {
                "data" -> {
                    // The shape message calls tag 1 floating; there are seven values per row,
                    // matching the columns attribute.
                    require(shape.contentEquals(longArrayOf(1, count, 7))) { "HDF5 IMU must be floating [N,7]" }
                    require(input.attr(prefix, "columns") == "ax,ay,az,gx,gy,gz,temperature" && input.attr(prefix, "units") == "m/s^2,m/s^2,m/s^2,rad/s,rad/s,rad/s,degC") { "HDF5 IMU SI units/columns required" }
                }
                "points" -> {
                    require(shape.contentEquals(longArrayOf(3, count, 120, 240, 12)) && input.attr(prefix, "encoding") == "mode17_spatial_u96le_uncalibrated") { "Unsupported HDF5 LiDAR layout" }
                    val slotTime = input.shape("$prefix/slot_time")
                    // slot_time needs one entry per frame and slot, with 12 slots per frame.
                    require(slotTime.size == 3 && slotTime[0] in listOf(0L, 3L) && slotTime[1] == count && slotTime[2] == 12L) { "HDF5 LiDAR requires actual 12-slot times" }
                    codec = "mode17_logical_u96le"
                }
                else -> {
                    // Accepts tag 2 with shape [2, N] for variable rows, or tag 3 with shape [3,
                    // N, width] for padded rows whose true size comes from len, with width capped
                    // at 16,777,216 bytes.
                    require(shape[0] == 2L && shape.size == 2 || shape[0] == 3L && shape.size == 3 && "len" in optional && shape[2] <= 16_777_216) { "$payload: expected variable bytes or padded uint8 plus len" }
                    if (kind == "pcm") columns += listOf("sample_rate", "channels", "bits_per_sample", "encoding", "sample_count")
                    else {
                        columns += listOf("width", "height", "key_frame")
                        if (kind == "rgb") {
                            require(input.attr(prefix, "encoding") == "h264_annex_b_access_unit") { "HDF5 image encoding is not supported (requires H.264 Annex-B)" }
                            // Eye-tracking groups must be gray8, all other camera groups yuv420p.
                            val expectedFormat = if ("eye_tracking" in prefix) "gray8" else "yuv420p"
                            require(input.attr(prefix, "pixel_format") == expectedFormat) { "HDF5 pixel format mismatch" }
                        } else {
                            require(input.attr(prefix, "encoding") == "oto_app_encoded_lidar_v1") { "Unsupported raw HDF5 LiDAR encoding" }
                            codec = input.attr(prefix, "codec_profile")
                            // The profile becomes the content profile of every frame from this
                            // stream.
                            require(
                                codec.startsWith("feature18_slots_be_v1;") ||
                                    codec.startsWith("mode17_logical_u96le") ||
                                    codec.startsWith("tof0_u14_le;")
                            ) { "Unknown HDF5 LiDAR profile" }
                        }
                    }
                }
            }
            val indexed = columns + optional
            for (name in indexed) {
                // Every indexed column must be a two-dimensional [tag, N] dataset with tag 0 or 3
                // and exactly N rows, so row lookups below stay in range.
                val chunk = input.shape("$prefix/$name"); require(chunk.size == 2 && chunk[0] in listOf(0L, 3L) && chunk[1] == count) { "$prefix/$name: inconsistent count/type" }
            }
            var row = 0L
            while (row < count) {
                // Checked once per batch, so cancellation takes effect within 1024 rows.
                if (cancelled() || Thread.currentThread().isInterrupted) throw CancellationException("HDF5 indexing cancelled")
                // Rows are read in batches; 2500 rows give batches of 1024, 1024 and 452.
                val n = minOf(1024L, count - row).toInt(); val cols = indexed.associateWith { name -> input.longs("$prefix/$name", row, n).also { require(it.size == n && it.all { x -> x >= 0 }) { "Invalid HDF5 integer range" } } }
                // The IMU payload for the whole batch is read once and decoded as little-endian.
                val raw = if (kind == "data") ByteBuffer.wrap(input.read(payload, row, n)).order(ByteOrder.LITTLE_ENDIAN) else null
                for (i in 0 until n) {
                    // Returns the column value for row i, or default when the column is absent.
                    fun value(name: String, default: Long = cols[name]?.get(i) ?: 0L) = cols[name]?.get(i) ?: default
                    fun smallInt(name: String, range: IntRange): Int { val x = value(name); require(x in range.first.toLong()..range.last.toLong()) { "$prefix: invalid $name" }; return x.toInt() }
                    // sensor falls back to time; seq prefers frame_sequence, then seq, then the
                    // absolute row number.
                    val time = value("time"); val sensor = value("sensor_time", time); val seq = value("frame_sequence", value("seq", row + i))
                    if (kind == "data") {
                        // Each row consumes exactly seven doubles, temperature included, so the
                        // buffer stays aligned with the next row.
                        val values = DoubleArray(7) { checkNotNull(raw).double }; require(values.all { it.isFinite() && kotlin.math.abs(it) < 1e30 }) { "Non-finite HDF5 IMU" }
                        // Converts to g and degrees per second: 9.80665 m/s^2 becomes 1.0, and pi
                        // rad/s becomes 180.
                        imu += IndexedImuSample(time, (values[0] / 9.80665).toFloat(), (values[1] / 9.80665).toFloat(), (values[2] / 9.80665).toFloat(), Math.toDegrees(values[3]).toFloat(), Math.toDegrees(values[4]).toFloat(), Math.toDegrees(values[5]).toFloat(), sensor)
                    } else if (kind == "pcm") {
                        val rate = smallInt("sample_rate", 1..384_000); val channels = smallInt("channels", 1..8); val bits = smallInt("bits_per_sample", 16..32)
                        // Encoding 1 must pair with 16-bit samples, and 2 with 32-bit.
                        require(bits in listOf(16, 32) && value("encoding") == if (bits == 16) 1L else 2L) { "Unsupported HDF5 PCM encoding" }
                        val frames = smallInt("sample_count", 1..16_777_216); val len = smallInt("len", 0..16_777_216)
                        // The byte size is frames × channels × bytes per sample, capped at 16 MiB;
                        // 480 frames, 2 channels and 16 bits give 1920, so len must be 0 or 1920.
                        require(frames.toLong() * channels * (bits / 8) <= 16_777_216L && (len == 0 || len.toLong() == frames.toLong() * channels * (bits / 8))) { "HDF5 PCM size mismatch" }
                        pcm += IndexedAudioChunk(time, rate, channels, bits, 0, frames, 0L, 0, len, sensor, payload, row + i)
                    } else {
                        // Points frames take their size from the fixed layout: 240 by 120, with
                        // len 120 × 240 × 12 = 345,600.
                        val width = if (kind == "points") 240 else smallInt("width", 1..16_384); val height = if (kind == "points") 120 else smallInt("height", 1..16_384); val len = if (kind == "points") 345_600 else smallInt("len", 0..16_777_216)
                        val keyframe = kind == "points" || smallInt("key_frame", 0..1) == 1
                        // When present, display_white is embedded in the profile string in place
                        // of the codec.
                        val contentProfile = if ("display_white" in optional) "h264_mono8_raw10_p999_smooth_white=${smallInt("display_white", 0..1023)}" else codec
                        output.getValue(streamTopic) += IndexedEncodedFrame(streamTopic, seq, time, width, height, keyframe, 0L, 0, 0, len, contentProfile, sensor, false, payload, row + i)
                    }
                }
                row += n
            }
        }
        val found = output.values.any { it.isNotEmpty() } || imu.isNotEmpty() || pcm.isNotEmpty()
        // One non-empty list among frames, IMU and audio is enough to succeed.
        require(found) { "HDF5 contains no supported sensor streams" }
        ReplaySessionIndex(output, imu, pcm)
    }

    companion object {
        /**
         * The linked map fixes the order in which index visits groups; keys are group prefixes and
         * values the replay topics they feed.
         */
        val STREAMS = linkedMapOf(
            "/observe/vision/head/stereo/lefteye" to "/ego/camera/cam1/encoded",
            "/observe/vision/head/stereo/righteye" to "/ego/camera/cam0/encoded",
            "/observe/eye_tracking/eye/stereo/lefteye" to "/ego/eye/eye_left/encoded",
            "/observe/eye_tracking/eye/stereo/righteye" to "/ego/eye/eye_right/encoded",
            "/observe/imu" to "/ego/imu/imu0/samples",
            "/observe/audio" to "/ego/audio/mic0/samples",
            "/observe/lidar" to "/ego/lidar/tof0/raw",
        )
    }
}
