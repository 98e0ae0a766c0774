/*
 * Records a fixed mix of device streams through CaptureSessionWriter and checks each output form:
 * HDF5 read back with Hdf5SessionReader, MCAP walked record by record, and the raw byte mode. The
 * writer's format is picked by the "hdf5" flag in the "recording" preferences before it is built.
 * feed writes every stream, so tests compare counts, timestamps and payloads against known inputs.
 * Closing writes the metadata JSON and sets finalizationError, which joins the end reason with any
 * warnings.
 */
package com.dorvolin.usbrawpoc.capture

import com.dorvolin.usbrawpoc.hdf5.Hdf5SessionReader
import com.dorvolin.usbrawpoc.parser.Feature18Assembler
import com.dorvolin.usbrawpoc.parser.LatticeImuSample
import com.dorvolin.usbrawpoc.parser.LatticeStreamStats
import com.dorvolin.usbrawpoc.parser.UvcV1Eye
import com.dorvolin.usbrawpoc.parser.assemble
import com.dorvolin.usbrawpoc.slam.encodedUnits
import com.dorvolin.usbrawpoc.stubs.AvcCodecStandIn
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CaptureSessionWriterTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * One endpoint object, shared by the device description and the selection below.
     */
    private val endpoint = UsbEndpointInfo(0, 0x81, 2, 0x80, 2, 512, 0)
    private val device = UsbDeviceInfo("/dev/bus/usb/001/002", 0x1d6b, 0x0104, 239, 2, 1,
        listOf(UsbInterfaceInfo(0, 0, 0, 14, 2, 0, listOf(endpoint))))
    private val selection = EndpointSelection(0, 0, 0, 0, endpoint)
    /**
     * Four encoded units, used both as input and as the expected payloads when reading back.
     */
    private val units = encodedUnits(4)

    @Before
    fun codec() = AvcCodecStandIn.install()

    /**
     * commit writes the preference synchronously, so the writer built next sees the chosen format.
     * The 2 ms sleep gives each writer in a test a different session name.
     */
    private fun writer(dual: Boolean, hdf5: Boolean = false, warnings: MutableList<String> = mutableListOf()): CaptureSessionWriter {
        context.getSharedPreferences("recording", 0).edit().putBoolean("hdf5", hdf5).commit()
        // Sessions are named by the millisecond they start in.
        Thread.sleep(2)
        return CaptureSessionWriter(context, device, selection, 65_536, dual, CapturePipelineMetrics()) { warnings += it }
    }

    /** Every device stream once or more: both cameras, IMU, audio, both eyes and a LiDAR frame. */
    private fun feed(sink: CaptureSessionWriter) {
        // Each unit goes to both camera streams with stamps 1_000 + index × 33_333, and only the
        // first is marked key. Unit 1 is stamped 34_333 and is read back as 34_333_000 ns below.
        units.forEachIndexed { index, unit ->
            for (stream in 0..1) sink.writeH264AccessUnit(stream, unit, 64, 48, index.toLong(), 1_000L + index * 33_333L, index == 0)
        }
        // Five IMU samples 5_000 apart, from 2_000 to 22_000, each with 9.8 on the y axis.
        sink.writeImuSamples((0 until 5).map { LatticeImuSample(2_000L + it * 5_000L, it.toLong(), 0.1, 9.8, 0.2, 0.01, 0.02, 0.03, 30.0) })
        // 4096 bytes of 2-channel 16-bit audio is 4096 / (2 × 2) = 1024 frames, the count asserted
        // after reading back.
        sink.writePcm(ByteArray(4096) { it.toByte() }, 48_000, 2, 16, 3_000L, 0b11)
        // One eye picture at five bytes per four pixels, the packed 10-bit size.
        val eye = ByteArray(UvcV1Eye.EYE_WIDTH * UvcV1Eye.EYE_HEIGHT * 5 / 4) { (it * 7).toByte() }
        // Three frames for each of the two eyes, giving the eye count of 3.
        for (frame in 0 until 3) for (index in 0..1) sink.writeEyeRaw10(index, eye, 4_000L + frame * 8_333L, frame.toLong())
        sink.writeLidarTof0(assemble(Feature18Assembler(), 0)!!)
    }

    @Test
    fun aDualUvcSessionIsRecordedToHdf5AndReadBack() {
        val writer = writer(dual = true, hdf5 = true)
        feed(writer)
        // The protocol counts agree with the four units per camera, so no input-loss note is added
        // and finalizationError stays null.
        writer.updateProtocolStats(LatticeStreamStats(cam0AccessUnits = 4, cam1AccessUnits = 4))
        writer.close("用户停止")
        assertEquals(null, writer.finalizationError)
        val meta = JSONObject(File(writer.metadataFilePath).readText())
        assertEquals("用户停止", meta.getString("end_reason"))
        assertEquals("oto.hdf5.v1.draft", meta.getString("format"))
        // au_count is keyed by stream number as a string.
        assertEquals(4, meta.getJSONObject("au_count").getInt("0"))
        assertEquals(5, meta.getInt("imu_rows"))
        assertEquals(1, meta.getInt("lidar_packets"))
        assertEquals(3, meta.getJSONObject("eye_count").getInt("eye_right"))
        val modalities = meta.getJSONObject("modalities")
        for (key in listOf("rgb_left", "rgb_right", "imu", "microphone", "lidar", "eye_tracking")) assertTrue(key, modalities.getBoolean(key))

        val file = File(meta.getString("hdf5"))
        // Indexes every known stream; the final predicate always answers false.
        val index = Hdf5SessionReader().index(file, Hdf5SessionReader.STREAMS.values.toSet()) { false }
        val right = index.frames.getValue("/ego/camera/cam0/encoded")
        assertEquals(listOf(true, false, false, false), right.map { it.keyFrame })
        assertEquals(34_333_000L, right[1].timestampNs)
        val eyes = index.frames.getValue("/ego/eye/eye_left/encoded")
        assertEquals(3, eyes.size)
        assertTrue(eyes[0].keyFrame)
        assertTrue(eyes[0].codecProfile.startsWith("h264_mono8_raw10_p999_smooth_white="))
        assertEquals(5, index.imu.size)
        // Acceleration is stored in m/s² and read back in g: 9.8 / 9.80665.
        assertEquals(9.8f / 9.80665f, index.imu[0].ay, 1e-6f)
        assertEquals(1024, index.audio.single().frames)
        val lidar = index.frames.getValue("/ego/lidar/tof0/raw").single()
        assertTrue(lidar.codecProfile.startsWith("feature18_slots_be_v1;"))
        // Row 2 of the camera dataset must give back exactly the third unit written.
        Hdf5SessionReader().use { reader ->
            assertArrayEquals(units[2], reader.payload(file, right[2].dataset, right[2].row, right[2].payloadBytes))
        }
    }

    @Test
    fun aDualUvcSessionIsWrittenAsWellFormedMcap() {
        val warnings = mutableListOf<String>()
        val writer = writer(dual = true, warnings = warnings)
        feed(writer)
        // Device time that goes back is repaired in the recording and reported.
        writer.writeImuSamples(listOf(LatticeImuSample(1L, 9, 0.0, 9.8, 0.0, 0.0, 0.0, 0.0, 30.0)))
        writer.close("用户停止")
        assertTrue(writer.finalizationError!!.contains("device_timestamp_warning:backwards=1"))
        assertTrue(warnings.isNotEmpty())
        val meta = JSONObject(File(writer.metadataFilePath).readText())
        assertEquals(1, meta.getInt("timestamp_repairs"))
        val bytes = File(meta.getString("mcap")).readBytes()
        // The MCAP magic, which opens and closes the file.
        val magic = byteArrayOf(0x89.toByte(), 'M'.code.toByte(), 'C'.code.toByte(), 'A'.code.toByte(), 'P'.code.toByte(), 0x30, 13, 10)
        assertArrayEquals(magic, bytes.copyOfRange(0, 8))
        assertArrayEquals(magic, bytes.copyOfRange(bytes.size - 8, bytes.size))
        // Walk the records: opcode, little-endian length, content.
        val input = ByteBuffer.wrap(bytes, 8, bytes.size - 16).order(ByteOrder.LITTLE_ENDIAN)
        val counts = mutableMapOf<Int, Int>()
        val topics = mutableListOf<String>()
        while (input.hasRemaining()) {
            val opcode = input.get().toInt()
            val length = input.long.toInt()
            // Opcode 4 is an MCAP Channel record. Its content starts with two 2-byte ids, skipped
            // here, then a topic string with a 4-byte length. A duplicate buffer reads it so the
            // walk's position is untouched.
            if (opcode == 4) {
                val content = input.duplicate().order(ByteOrder.LITTLE_ENDIAN)
                content.position(content.position() + 4)
                topics += ByteArray(content.int).also(content::get).decodeToString()
            }
            input.position(input.position() + length)
            counts[opcode] = (counts[opcode] ?: 0) + 1
        }
        // Each of the seven stream topics gets exactly one channel.
        assertEquals(Hdf5SessionReader.STREAMS.values.toSet(), topics.toSet())
        assertEquals(7, topics.size)
        // 4 + 4 camera units, 2 IMU batches, 1 PCM chunk, 3 + 3 eye units and 1 LiDAR frame.
        assertEquals(18, counts[5])
        // One Header (1), one DataEnd (0x0F) and one Footer (2). Because messages are counted at
        // top level, the file must hold no chunk records.
        assertEquals(listOf(1, 1, 1), listOf(counts[1], counts[0x0F], counts[2]))
    }

    @Test
    fun rawModeKeepsTheBytesAndRefusesWritesAfterClose() {
        // Without dual mode the writer keeps the USB bytes as they are.
        val writer = writer(dual = false)
        // Only the first 3 of the 4 bytes are written, so the totals become 3 + 2 = 5 bytes over
        // two reads, and the file holds 1, 2, 3, 5, 6.
        writer.write(byteArrayOf(1, 2, 3, 4), 3)
        writer.write(byteArrayOf(5, 6), 2)
        val stats = writer.recordReadError()
        assertEquals(5L, stats.totalBytes)
        assertEquals(2L, stats.readOperations)
        assertEquals(1L, stats.readErrors)
        // Two lost packets make close append "input_loss:ost=2,…" after the end reason in
        // finalizationError.
        writer.updateProtocolStats(LatticeStreamStats(lostPackets = 2))
        writer.close("拔出设备")
        assertArrayEquals(byteArrayOf(1, 2, 3, 5, 6), File(writer.rawFilePath).readBytes())
        val meta = JSONObject(File(writer.metadataFilePath).readText())
        assertEquals("usb_raw", meta.getString("format"))
        assertEquals(1, meta.getInt("read_errors"))
        assertEquals("拔出设备:input_loss:ost=2,crc=0,rgb=0", writer.finalizationError)
        // A closed writer rejects any further write.
        assertThrows(IllegalStateException::class.java) { writer.write(byteArrayOf(1), 1) }
    }

    @Test
    fun anHdf5RecordingCutOffBeforeCloseIsRefused() {
        // Only camera 0 is written, and the index is read before close, so the file lacks its
        // finishing mark. close afterwards releases it.
        val writer = writer(dual = true, hdf5 = true)
        units.forEachIndexed { index, unit -> writer.writeH264AccessUnit(0, unit, 64, 48, index.toLong(), 1_000L + index, index == 0) }
        val file = File(writer.rawFilePath)
        val error = assertThrows(IllegalArgumentException::class.java) { Hdf5SessionReader().index(file, emptySet()) { false } }
        assertTrue(error.message!!.contains("not finalized"))
        writer.close("test")
    }
}
