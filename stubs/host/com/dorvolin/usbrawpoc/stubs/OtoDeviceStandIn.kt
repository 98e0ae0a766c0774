/*
 * STAND-IN for the OTO device and its USB stream protocol, which the app's code does not hold.
 * It renders two moving hands, seen through the shipped calibration, into both cameras' pictures,
 * encodes them as real H.264 with JCodec, and delivers camera units, IMU, PCM, eye RAW10, LiDAR
 * frames and protocol totals to a running capture through LatticeSessionSink, at their rates.
 * Every joint is drawn as a disc in the code HandLandmarkModel's stand-in reads: chroma tells the
 * hand, luma the joint. Host side only.
 */
package com.dorvolin.usbrawpoc.stubs

import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.IUsbSerialReader
import com.dorvolin.usbrawpoc.hand.P2
import com.dorvolin.usbrawpoc.hand.V3
import com.dorvolin.usbrawpoc.hand.HAND_BONES
import com.dorvolin.usbrawpoc.parser.Feature18Frame
import com.dorvolin.usbrawpoc.parser.LatticeImuSample
import com.dorvolin.usbrawpoc.parser.LatticeSessionSink
import com.dorvolin.usbrawpoc.parser.LatticeStreamStats
import com.dorvolin.usbrawpoc.parser.UvcV1Eye
import java.nio.ByteBuffer
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import org.jcodec.codecs.h264.H264Encoder
import org.jcodec.codecs.h264.encode.RateControl
import org.jcodec.codecs.h264.io.model.SliceType
import org.jcodec.common.model.Size
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import org.json.JSONObject

/** The shipped calibration's cameras (0 = "r", 1 = "l"), projecting IMU-frame points into pixels. */
class OtoRig(json: String) {
    private val root = JSONObject(json)
    private val cameras = listOf("r", "l").map { root.getJSONObject("rgb").getJSONObject(it) }
    val size = cameras[0].getJSONArray("wh").let { it.getInt(0) to it.getInt(1) }
    val accelBias = vector(root.getJSONObject("imu"), "ba")
    val gyroBias = vector(root.getJSONObject("imu"), "bg")

    private fun vector(owner: JSONObject, key: String) = owner.getJSONArray(key).let { a -> DoubleArray(a.length()) { a.getDouble(it) } }

    fun toCamera(camera: Int, p: V3): V3 {
        val (w, x, y, z) = vector(cameras[camera], "q").toList()
        val u = V3(x, y, z)
        val t = (u cross p) * 2.0
        val shift = vector(cameras[camera], "t")
        return p + t * w + (u cross t) + V3(shift[0], shift[1], shift[2])
    }

    /** The fisheye (KB4) projection the calibration describes. */
    fun project(camera: Int, p: V3): P2 {
        val c = toCamera(camera, p)
        val k = vector(cameras[camera], "K")
        val d = vector(cameras[camera], "D")
        val r = hypot(c.x, c.y)
        val theta = atan2(r, c.z)
        val t2 = theta * theta
        val distorted = theta * (1 + t2 * (d[0] + t2 * (d[1] + t2 * (d[2] + t2 * d[3]))))
        return P2(k[0] * distorted * c.x / r + k[2], k[1] * distorted * c.y / r + k[3])
    }

    companion object {
        /** An open hand, palm to the cameras, wrist at `wrist` in the IMU frame (y down, z ahead). */
        fun hand(wrist: V3, mirror: Double = 1.0): List<V3> {
            val joints = mutableListOf(wrist)
            // The thumb leaves from the index finger's side, then four fingers stand side by side.
            val thumbBase = V3(-0.025 * mirror, -0.02, 0.0)
            val thumbDirection = V3(-0.7 * mirror, -0.7, 0.02).unit()
            for (i in 0..3) joints += wrist + thumbBase + thumbDirection * (0.022 * i)
            for (finger in 0..3) {
                val base = wrist + V3((-0.03 + finger * 0.02) * mirror, -0.08, 0.004 * finger)
                listOf(0.0, 0.04, 0.065, 0.085).forEach { joints += base + V3(0.0, -it, 0.0) }
            }
            return joints
        }
    }
}

class OtoDeviceStandIn(
    calibrationJson: String,
    private val sink: LatticeSessionSink,
    private val eyeHz: Double = UvcV1Eye.EYE_FPS,
    private val lidarHz: Double = 10.0,
) {
    val rig = OtoRig(calibrationJson)
    private val width = rig.size.first
    private val height = rig.size.second
    @Volatile private var running = false
    private var worker: Thread? = null

    /** Where the wrists are drawn, in the IMU frame, in the pictures stamped `sensorNs`; left first. */
    fun wristsAt(sensorNs: Long) = wrists((sensorNs / 1_000L - BASE_US) / 1e6)

    private fun wrists(seconds: Double): List<V3> {
        val phase = 2 * PI * (seconds % LOOP_SECONDS) / LOOP_SECONDS
        return listOf(
            V3(-0.09 + 0.015 * sin(phase), 0.06 + 0.01 * cos(phase), 0.38),
            V3(0.09 + 0.015 * sin(phase), 0.06 - 0.01 * cos(phase), 0.38),
        )
    }

    /** Renders and encodes one loop of both cameras, then streams until stop. */
    fun start() {
        val units = Array(2) { camera ->
            // A fine, constant quantiser keeps each disc's luma within the step that names its joint.
            val encoder = H264Encoder(object : RateControl {
                override fun startPicture(size: Size, maxSize: Int, sliceType: SliceType) = 12
                override fun initialQpDelta() = 0
                override fun accept(bits: Int) = 0
            }).apply { keyInterval = LOOP_FRAMES }
            val scratch = ByteBuffer.allocate(width * height * 3)
            List(LOOP_FRAMES) { frame ->
                scratch.clear()
                val data = encoder.encodeFrame(render(camera, frame / 30.0), scratch).data
                ByteArray(data.remaining()).also(data::get)
            }
        }
        running = true
        worker = thread(name = "oto-device-stand-in", isDaemon = true) { stream(units) }
    }

    fun stop() {
        running = false
        worker?.join(5_000)
    }

    private fun render(camera: Int, seconds: Double): Picture {
        val picture = Picture.create(width, height, ColorSpace.YUV420J)
        val (luma, u, v) = (0..2).map { picture.getPlaneData(it) }
        // A dim checkerboard gives the scene texture; JCodec keeps samples less 128.
        for (y in 0 until height) for (x in 0 until width) luma[y * width + x] = ((if ((x / 16 + y / 16) % 2 == 0) 24 else 44) - 128).toByte()
        fun disc(center: P2, radius: Double, level: Int, du: Int, dv: Int) {
            for (y in (center.y - radius).toInt()..(center.y + radius).toInt() + 1) for (x in (center.x - radius).toInt()..(center.x + radius).toInt() + 1) {
                if (x !in 0 until width || y !in 0 until height || hypot(x - center.x, y - center.y) > radius) continue
                luma[y * width + x] = (level - 128).toByte()
                val chroma = (y / 2) * (width / 2) + x / 2
                u[chroma] = du.toByte()
                v[chroma] = dv.toByte()
            }
        }
        wrists(seconds).forEachIndexed { hand, wrist ->
            val points = OtoRig.hand(wrist, if (hand == 0) 1.0 else -1.0).map { rig.project(camera, it) }
            for ((a, b) in HAND_BONES) for (step in 0..20) {
                val t = step / 20.0
                disc(P2(points[a].x + (points[b].x - points[a].x) * t, points[a].y + (points[b].y - points[a].y) * t), 1.5, 205, 0, 0)
            }
            // Bones are a luma no joint has. Left is blue, right is red; joint j has luma 64 + 6j.
            points.forEachIndexed { joint, p -> disc(p, 4.5, 64 + 6 * joint, if (hand == 0) 24 else -20, if (hand == 0) -20 else 24) }
        }
        return picture
    }

    private fun stream(units: Array<List<ByteArray>>) {
        val startNs = System.nanoTime()
        val baseUs = BASE_US
        val eyes = List(8) { eyeFrame(it) }
        val slots = lidarSlots()
        val pcm = ByteArray(480 * 4)
        var camera = 0L; var imu = 0L; var audio = 0L; var eye = 0L; var lidar = 0L; var stats = 0L
        while (running) {
            val nowUs = (System.nanoTime() - startNs) / 1_000L
            var due = false
            if (camera * 1_000_000L / 30 <= nowUs) {
                val frame = (camera % LOOP_FRAMES).toInt()
                for (stream in 0..1) sink.writeH264AccessUnit(stream, units[stream][frame], width, height, camera, baseUs + camera * 1_000_000L / 30, frame == 0)
                camera++; due = true
            }
            if (imu * 5_000L <= nowUs) {
                // Ten samples each 50 ms, held still: the accelerometer feels up, which is -y here.
                sink.writeImuSamples((0 until 10).map { i ->
                    val n = imu + i
                    LatticeImuSample(baseUs + n * 5_000L, n, rig.accelBias[0], -STANDARD_GRAVITY + rig.accelBias[1], rig.accelBias[2],
                        rig.gyroBias[0], rig.gyroBias[1], rig.gyroBias[2], 31.0)
                })
                imu += 10; due = true
            }
            if (audio * 10_000L <= nowUs) {
                val buffer = ByteBuffer.wrap(pcm).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                for (i in 0 until 480) {
                    val sample = (3_000 * sin(2 * PI * 440 * (audio * 480 + i) / 48_000.0)).toInt().toShort()
                    buffer.putShort(sample).putShort(sample)
                }
                sink.writePcm(pcm.copyOf(), 48_000, 2, 16, baseUs + audio * 10_000L, 0b11)
                audio++; due = true
            }
            if (eyeHz > 0 && eye * 1e6 / eyeHz <= nowUs) {
                val stamp = baseUs + (eye * 1e6 / eyeHz).toLong()
                for (index in 0..1) sink.writeEyeRaw10(index, eyes[(eye % eyes.size).toInt()], stamp, eye)
                eye++; due = true
            }
            if (lidarHz > 0 && lidar * 1e6 / lidarHz <= nowUs) {
                val stamp = baseUs + (lidar * 1e6 / lidarHz).toLong()
                val packets = LongArray(Feature18Frame.SLOTS) { lidar * 9 + it / 2 }
                val ordinals = ByteArray(Feature18Frame.SLOTS) { (it % 2).toByte() }
                sink.writeLidarTof0(Feature18Frame(slots, packets, LongArray(Feature18Frame.SLOTS) { stamp }, ordinals).asLidarFrame())
                lidar++; due = true
            }
            if (stats * 1_000_000L <= nowUs) {
                // Each LiDAR frame arrives in nine packets.
                sink.updateProtocolStats(LatticeStreamStats(ostPackets = lidar * 9, cam0UvcFrames = camera, cam1UvcFrames = camera,
                    cam0AccessUnits = camera, cam1AccessUnits = camera, audioBytes = audio * pcm.size, imuSamples = imu, lidarFrames = lidar))
                stats++; due = true
            }
            if (!due) Thread.sleep(1)
        }
    }

    /** A pupil-like dark disc and a glint, moving a little from frame to frame, as RAW10. */
    private fun eyeFrame(index: Int): ByteArray {
        val w = UvcV1Eye.EYE_WIDTH
        val packed = ByteArray(w * UvcV1Eye.EYE_HEIGHT * 5 / 4)
        for (y in 0 until UvcV1Eye.EYE_HEIGHT) for (group in 0 until w / 4) {
            val at = (y * w / 4 + group) * 5
            for (i in 0..3) {
                val x = group * 4 + i
                val dx = x - 200 - 10 * index
                val dy = y - 200
                val level = when {
                    dx * dx + dy * dy < 900 -> 120
                    (dx - 12) * (dx - 12) + (dy + 12) * (dy + 12) < 25 -> 1000
                    else -> 520
                }
                packed[at + i] = (level shr 2).toByte()
            }
        }
        return packed
    }

    /** One LiDAR frame's slots: a flat surface 1.2 m away in every cell's first echo. */
    private fun lidarSlots(): ByteArray {
        val slots = ByteArray(Feature18Frame.SLOTS * Feature18Frame.SLOT_BYTES)
        fun be32(at: Int, value: Long) { for (i in 0 until 4) slots[at + i] = (value ushr (24 - 8 * i)).toByte() }
        for (slot in 0 until Feature18Frame.SLOTS) {
            val base = slot * Feature18Frame.SLOT_BYTES
            be32(base, slot + 1L)
            for (record in 0 until Feature18Frame.PIXELS / Feature18Frame.SLOTS) {
                be32(base + 4 + record * 12, 3_000)
                be32(base + 4 + record * 12 + 8, (2_050L shl 18) or (200L shl 6))
            }
        }
        return slots
    }

    companion object {
        /** The OTO as the USB host sees it: a video-class device with one bulk IN endpoint. */
        fun usbDevice(): UsbDevice {
            val streaming = UsbInterface(1, 0, "OTO streams", UsbConstants.USB_CLASS_VIDEO, 2, 0).apply {
                setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)))
            }
            val configuration = UsbConfiguration(1, "OTO", 0x80, 250).apply { setInterfaces(arrayOf(streaming)) }
            return UsbDevice.Builder("/dev/bus/usb/001/002", 0x2f4a, 0x0011, UsbConstants.USB_CLASS_MISC, 2, 1,
                "Dorvolin", "OTO", "1.0", arrayOf(configuration), "OTO011", false, true, false, false, true)
                .build(object : IUsbSerialReader.Default() { override fun getSerial(packageName: String?) = "OTO011" })
        }

        private const val LOOP_FRAMES = 30
        private const val BASE_US = 1_000_000L
        private const val LOOP_SECONDS = 1.0
        private const val STANDARD_GRAVITY = 9.80665
    }
}
