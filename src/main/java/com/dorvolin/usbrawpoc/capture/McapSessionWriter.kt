package com.dorvolin.usbrawpoc.capture

import com.dorvolin.usbrawpoc.hdf5.Hdf5MessageWriter
import com.dorvolin.usbrawpoc.hdf5.Hdf5SessionReader
import com.dorvolin.usbrawpoc.hdf5.WireWriter
import com.dorvolin.usbrawpoc.parser.Feature18Frame
import com.dorvolin.usbrawpoc.parser.LatticeImuSample
import com.dorvolin.usbrawpoc.parser.LatticeLidarFrame
import com.dorvolin.usbrawpoc.parser.UvcV1Eye
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Records every device stream of one session. Each record is one protobuf message in the layout
 * Hdf5MessageWriter reads, on channels 4 to 10, written as a plain MCAP file (header, channels,
 * messages, data end, footer) or handed to Hdf5MessageWriter when hdf5 is set.
 *
 * Device times that go backwards or are not positive are counted and repaired so that each
 * stream's time keeps rising; the sensor time keeps the original.
 */
class McapSessionWriter(
    directory: File,
    private val sessionId: String,
    private val source: String,
    private val profile: String,
    private val onTimestampWarning: (String) -> Unit,
    hdf5: Boolean,
) {
    val file = File(File(directory, "Raw Data").apply { mkdirs() }, "$sessionId.${if (hdf5) "h5" else "mcap"}")
    private val hdf5Writer = if (hdf5) Hdf5MessageWriter(file) else null
    private val mcap = if (hdf5) null else BufferedOutputStream(FileOutputStream(file), 1 shl 20)
    private val lastTimeNs = LongArray(11)
    private val sequences = LongArray(11)
    private var finished = false

    var timestampRepairs = 0L
        private set
    var timestampRegressions = 0L
        private set
    var invalidTimestamps = 0L
        private set

    init {
        mcap?.let { output ->
            output.write(MAGIC)
            record(OP_HEADER) { string(profile); string("oto_app/$source") }
            for ((channel, topic) in TOPICS) {
                record(OP_CHANNEL) {
                    putShort(channel.toShort()); putShort(0)
                    string(topic); string(ENCODING)
                    // An empty metadata map: its byte length only.
                    putInt(0)
                }
            }
        }
    }

    fun writeCamera(streamId: Int, payload: ByteArray, width: Int, height: Int, timestampUs: Long, isKeyFrame: Boolean, frameSequence: Long) {
        // Stream 0 is camera 0, the right eye; stream 1 the left.
        encoded(if (streamId == 0) 4 else 5, payload, width, height, timestampUs, frameSequence, isKeyFrame, "")
    }

    fun writeEyeH264(eyeIndex: Int, payload: ByteArray, timestampUs: Long, frameIndex: Long, raw10Max: Int, isKeyFrame: Boolean) {
        encoded(if (eyeIndex == 0) 8 else 9, payload, UvcV1Eye.EYE_WIDTH, UvcV1Eye.EYE_HEIGHT, timestampUs, frameIndex, isKeyFrame,
            "h264_mono8_raw10_p999_smooth_white=$raw10Max")
    }

    fun writeLidarTof0(frame: LatticeLidarFrame) {
        val feature18 = frame.feature18
        if (feature18 != null) {
            encoded(10, feature18.recordingBytes(), Feature18Frame.WIDTH, Feature18Frame.HEIGHT, frame.timestampNs / 1_000L,
                frame.sequence, true, Feature18Frame.PROFILE)
        } else {
            val bytes = ByteBuffer.allocate(frame.tof0.size * 2).order(ByteOrder.LITTLE_ENDIAN)
            frame.tof0.forEach { bytes.putShort(it) }
            encoded(10, bytes.array(), frame.tof0.size, 1, frame.timestampNs / 1_000L, frame.sequence, true,
                "tof0_u14_le;strips=${frame.stripCount}")
        }
    }

    fun writeImu(samples: List<LatticeImuSample>) {
        if (samples.isEmpty()) return
        val message = WireWriter()
        var first = 0L
        samples.forEachIndexed { index, sample ->
            val time = repaired(6, sample.timestampUs)
            if (index == 0) first = time
            message.message(2, WireWriter().number(1, time).number(2, sample.timestampUs * 1_000L).number(3, sample.sequence)
                .double(4, sample.gx).double(5, sample.gy).double(6, sample.gz)
                .double(7, sample.ax).double(8, sample.ay).double(9, sample.az).double(10, sample.temperatureC))
        }
        message.message(1, metadata(first, samples[0].timestampUs, samples[0].sequence))
        write(6, first, samples[0].sequence, message.build())
    }

    fun writeAudioPcm(payload: ByteArray, sampleRate: Int, channels: Int, bits: Int, timestampUs: Long, micMask: Int) {
        val time = repaired(7, timestampUs)
        val sequence = sequences[7]++
        // 16-bit samples are integers, 32-bit ones floats; micMask says which microphones fed the mix.
        val content = WireWriter().number(1, sampleRate.toLong()).number(2, channels.toLong()).number(3, bits.toLong())
            .number(4, if (bits == 32) 2 else 1).number(5, micMask.toLong())
        val frames = payload.size / (channels.coerceAtLeast(1) * (bits / 8).coerceAtLeast(1))
        val message = WireWriter().message(1, metadata(time, timestampUs, sequence)).message(2, content)
            .bytes(3, payload).number(4, frames.toLong())
        write(7, time, sequence, message.build())
    }

    /** Ends the recording; the two counts go into the MCAP file's session metadata. */
    fun finish(droppedAccessUnits: Long, droppedEyeFrames: Long) {
        if (finished) return
        finished = true
        hdf5Writer?.close()
        mcap?.use { output ->
            record(OP_METADATA) {
                string("session")
                val pairs = listOf("session_id" to sessionId, "source" to source,
                    "dropped_access_units" to "$droppedAccessUnits", "dropped_eye_frames" to "$droppedEyeFrames")
                val map = pairs.flatMap { listOf(it.first, it.second) }.map { it.toByteArray() }
                putInt(map.sumOf { 4 + it.size })
                map.forEach { putInt(it.size); put(it) }
            }
            record(OP_DATA_END) { putInt(0) }
            record(OP_FOOTER) { putLong(0); putLong(0); putInt(0) }
            output.write(MAGIC)
        }
    }

    private fun encoded(channel: Int, payload: ByteArray, width: Int, height: Int, timestampUs: Long, sequence: Long, key: Boolean, codecProfile: String) {
        val time = repaired(channel, timestampUs)
        val content = WireWriter().number(3, width.toLong()).number(4, height.toLong()).number(9, if (key) 1 else 0)
            .bytes(10, codecProfile.toByteArray())
        val message = WireWriter().message(1, metadata(time, timestampUs, sequence)).message(2, content).bytes(4, payload)
        write(channel, time, sequence, message.build())
    }

    private fun metadata(time: Long, timestampUs: Long, sequence: Long) =
        WireWriter().number(1, time).number(2, timestampUs * 1_000L).number(4, sequence)

    /** The stream's device time in nanoseconds, 1 µs past its last one when it would not rise. */
    private fun repaired(channel: Int, timestampUs: Long): Long {
        val ns = timestampUs * 1_000L
        val last = lastTimeNs[channel]
        val problem = when {
            timestampUs <= 0L -> { invalidTimestamps++; "invalid" }
            last > 0L && ns < last -> { timestampRegressions++; "backwards" }
            else -> null
        }
        if (problem == null) {
            lastTimeNs[channel] = ns
            return ns
        }
        timestampRepairs++
        val fixed = last + 1_000L
        lastTimeNs[channel] = fixed
        if (timestampRepairs == 1L) onTimestampWarning("${TOPICS.getValue(channel)}: device time $problem ($timestampUs us), recorded as ${fixed / 1_000L} us")
        return fixed
    }

    private fun write(channel: Int, time: Long, sequence: Long, message: ByteArray) {
        check(!finished) { "Recording already finished" }
        hdf5Writer?.append(channel, message)
        if (mcap != null) record(OP_MESSAGE) {
            putShort(channel.toShort()); putInt(sequence.toInt()); putLong(time); putLong(time); put(message)
        }
    }

    /** A record's content, little-endian as MCAP lays it out. */
    private class Record : java.io.ByteArrayOutputStream(256) {
        private fun little(value: Long, bytes: Int) { for (i in 0 until bytes) write((value ushr (8 * i)).toInt() and 0xFF) }
        fun putShort(value: Short) = little(value.toLong(), 2)
        fun putInt(value: Int) = little(value.toLong(), 4)
        fun putLong(value: Long) = little(value, 8)
        fun put(bytes: ByteArray) = write(bytes)
        fun string(value: String) = value.toByteArray().let { putInt(it.size); put(it) }
    }

    private fun record(opcode: Int, content: Record.() -> Unit) {
        val body = Record().apply(content)
        val header = Record().apply { write(opcode); putLong(body.size().toLong()) }
        header.writeTo(mcap!!)
        body.writeTo(mcap)
    }

    companion object {
        private val MAGIC = byteArrayOf(0x89.toByte(), 'M'.code.toByte(), 'C'.code.toByte(), 'A'.code.toByte(), 'P'.code.toByte(), 0x30, '\r'.code.toByte(), '\n'.code.toByte())
        private const val OP_HEADER = 0x01
        private const val OP_FOOTER = 0x02
        private const val OP_CHANNEL = 0x04
        private const val OP_MESSAGE = 0x05
        private const val OP_METADATA = 0x0C
        private const val OP_DATA_END = 0x0F
        // Self-describing to this app only: the layout is Hdf5MessageWriter's, so no schema is written.
        private const val ENCODING = "oto_protobuf"

        /** Channel number to topic, as Hdf5MessageWriter and Hdf5SessionReader.STREAMS pair them. */
        val TOPICS = linkedMapOf(
            4 to "/ego/camera/cam0/encoded",
            5 to "/ego/camera/cam1/encoded",
            6 to "/ego/imu/imu0/samples",
            7 to "/ego/audio/mic0/samples",
            8 to "/ego/eye/eye_left/encoded",
            9 to "/ego/eye/eye_right/encoded",
            10 to "/ego/lidar/tof0/raw",
        ).also { topics -> check(topics.values.toSet() == Hdf5SessionReader.STREAMS.values.toSet()) }
    }
}
