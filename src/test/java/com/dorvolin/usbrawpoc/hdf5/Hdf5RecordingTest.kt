/*
 * Writes a small session with Hdf5MessageWriter from messages built with WireWriter, then reads it
 * back through Hdf5SessionReader. The helpers build frame, IMU and audio messages around a common
 * header, and record appends them to numbered topics. Topic 4 reads back as cam0, with its key
 * flags and payloads, and topic 5 as cam1. Other tests check that a writer failed mid-way leaves a
 * file the reader refuses, that files without the schema are refused, and that payload reads and
 * the index memory budget are checked.
 */
package com.dorvolin.usbrawpoc.hdf5

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Runs in the Robolectric sandbox, as the recording does, so one class loader binds oto_hdf5.
@RunWith(RobolectricTestRunner::class)
class Hdf5RecordingTest {
    /**
     * One temporary directory holds every file these tests create.
     */
    private val directory = Files.createTempDirectory("hdf5").toFile()

    /**
     * Field 1 is the stamp and field 2 the stamp + 7, which the reader returns as
     * sensorTimestampNs, for example 1_007 for stamp 1_000.
     */
    private fun meta(time: Long, sequence: Long) = WireWriter().number(1, time).number(2, time + 7).number(4, sequence)

    /**
     * Fields 3 and 4 give a 640 × 480 picture, field 9 the key flag and field 10 the codec
     * profile; the payload goes in field 4 of the outer message.
     */
    private fun frame(time: Long, sequence: Long, payload: ByteArray, key: Boolean, profile: String = "") = WireWriter()
        .message(1, meta(time, sequence))
        .message(2, WireWriter().number(3, 640).number(4, 480).number(9, if (key) 1 else 0).bytes(10, profile.toByteArray()))
        .bytes(4, payload).build()

    /**
     * Two samples per message, stamped time and time + 1. π rad/s on the first gyro field reads
     * back as 180°, and ±9.80665 m/s² on the acceleration fields reads back as ±1 g.
     */
    private fun imu(time: Long) = WireWriter().message(1, meta(time, 0)).apply {
        for (i in 0 until 2) message(2, WireWriter().number(1, time + i).number(2, time + i + 7).number(3, i.toLong())
            .double(4, Math.PI).double(5, 0.0).double(6, 0.0)
            .double(7, 9.80665).double(8, 0.0).double(9, -9.80665).double(10, 31.5))
    }.build()

    /**
     * 4096 bytes at 2 channels of 16 bits declared as 1024 frames.
     */
    private fun audio(time: Long) = WireWriter().message(1, meta(time, 0))
        .message(2, WireWriter().number(1, 48_000).number(2, 2).number(3, 16).number(4, 1))
        .bytes(3, ByteArray(1024 * 4) { it.toByte() }).number(4, 1024).build()

    private fun record(file: File) {
        Hdf5MessageWriter(file).use { writer ->
            for (i in 0 until 3) {
                // Only the first cam0 frame is key; each payload ends with its frame number, so
                // rows can be told apart.
                writer.append(4, frame(1_000L + i, i.toLong(), byteArrayOf(0, 0, 0, 1, 0x65, i.toByte()), i == 0))
                writer.append(5, frame(1_000L + i, i.toLong(), byteArrayOf(0, 0, 1, 0x41, i.toByte()), false))
            }
            writer.append(6, imu(2_000))
            writer.append(7, audio(3_000))
            // A single LiDAR frame carrying the profile that is checked after reading back.
            writer.append(10, frame(4_000, 9, ByteArray(100) { 3 }, true, "feature18_slots_be_v1;test"))
        }
    }

    @Test
    fun indexesEveryStreamWrittenByTheMessageWriter() {
        val file = File(directory, "session.h5")
        record(file)
        val topics = Hdf5SessionReader.STREAMS.values.toSet()
        val index = Hdf5SessionReader().index(file, topics) { false }
        val right = index.frames.getValue("/ego/camera/cam0/encoded")
        assertEquals(3, right.size)
        assertEquals(listOf(true, false, false), right.map { it.keyFrame })
        // Stamps come back as written, without scaling.
        assertEquals(listOf(1_000L, 1_001L, 1_002L), right.map { it.timestampNs })
        assertEquals(1_007L, right[0].sensorTimestampNs)
        assertEquals(640, right[0].width)
        assertEquals(3, index.frames.getValue("/ego/camera/cam1/encoded").size)
        // Metres per second squared come back in g, radians per second in degrees.
        assertEquals(2, index.imu.size)
        assertEquals(1f, index.imu[0].ax, 1e-6f)
        assertEquals(-1f, index.imu[0].az, 1e-6f)
        assertEquals(180f, index.imu[0].gx, 1e-3f)
        // The second sample of the single IMU message becomes its own row, at 2_000 + 1.
        assertEquals(2_001L, index.imu[1].timestampNs)
        val pcm = index.audio.single()
        assertEquals(listOf(48_000, 2, 16, 1024, 4096), listOf(pcm.sampleRate, pcm.channels, pcm.bitsPerSample, pcm.frames, pcm.payloadBytes))
        val lidar = index.frames.getValue("/ego/lidar/tof0/raw").single()
        assertEquals("feature18_slots_be_v1;test", lidar.codecProfile)
        Hdf5SessionReader().use { reader ->
            assertArrayEquals(byteArrayOf(0, 0, 0, 1, 0x65, 1), reader.payload(file, right[1].dataset, right[1].row, right[1].payloadBytes))
            // A length of 0 asks for the whole stored row: 100 bytes here and 4096 for the audio.
            assertArrayEquals(ByteArray(100) { 3 }, reader.payload(file, lidar.dataset, lidar.row, 0))
            assertEquals(4096, reader.payload(file, pcm.dataset, pcm.row, 0).size)
        }
    }

    @Test
    fun refusesARecordingThatWasNotFinished() {
        val file = File(directory, "failed.h5")
        Hdf5MessageWriter(file).use { writer ->
            writer.append(10, frame(1, 1, ByteArray(4), true, "feature18_slots_be_v1;a"))
            // A changed LiDAR profile fails the writer, which then leaves complete=false.
            assertThrows(IllegalArgumentException::class.java) {
                // A second LiDAR profile differing from the first is rejected.
                writer.append(10, frame(2, 2, ByteArray(4), true, "feature18_slots_be_v1;b"))
            }
            // Once failed, the writer refuses all later appends, whatever the topic.
            assertThrows(IllegalStateException::class.java) { writer.append(4, frame(3, 3, ByteArray(4), true)) }
        }
        val error = assertThrows(IllegalArgumentException::class.java) {
            Hdf5SessionReader().index(file, emptySet()) { false }
        }
        assertTrue(error.message!!.contains("not finalized"))
    }

    @Test
    fun refusesAFileWithoutTheSchema() {
        val file = File(directory, "plain.h5")
        // A valid HDF5 file whose only content is a root attribute; it lacks the session schema,
        // so index rejects it.
        Hdf5File(file, true).use { it.attr("/", "writer", "other") }
        assertThrows(IllegalArgumentException::class.java) { Hdf5SessionReader().index(file, emptySet()) { false } }
    }

    @Test
    fun payloadReadsAndIndexMemoryAreChecked() {
        val file = File(directory, "checked.h5")
        Hdf5MessageWriter(file).use { writer ->
            writer.append(5, frame(1, 1, byteArrayOf(0, 0, 1, 0x65, 7), true))
            writer.append(4, frame(1, 1, byteArrayOf(1, 2, 3, 4), true))
        }
        Hdf5SessionReader().use { reader ->
            val left = "/observe/vision/head/stereo/lefteye/rgb"
            // Row 0 holds the 5-byte payload written to topic 5.
            assertEquals(5, reader.payload(file, left, 0, 0).size)
            // A stored variable row must be asked for at its own length.
            assertThrows(IllegalArgumentException::class.java) { reader.payload(file, left, 0, 4) }
            assertThrows(IllegalArgumentException::class.java) { reader.payload(file, "/observe/vision/head/stereo/righteye/rgb", 0, 0) }
        }
        // Opening a file that does not exist fails with IOException.
        assertThrows(java.io.IOException::class.java) { Hdf5File(File(directory, "missing.h5")) }
        val budget = com.dorvolin.usbrawpoc.replay.ReplayIndexBudget(1_000)
        budget.reserve(600)
        // 600 + 600 exceeds the 1_000 budget, so the second reservation is refused.
        assertThrows(IllegalArgumentException::class.java) { budget.reserve(600) }
    }
}
