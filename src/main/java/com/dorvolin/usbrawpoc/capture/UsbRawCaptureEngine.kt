package com.dorvolin.usbrawpoc.capture

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import com.dorvolin.usbrawpoc.parser.LatticeImuSample
import com.dorvolin.usbrawpoc.parser.LatticeLidarFrame
import com.dorvolin.usbrawpoc.parser.LatticeSessionSink
import com.dorvolin.usbrawpoc.parser.LatticeStreamStats
import com.dorvolin.usbrawpoc.slam.SlamInput
import com.dorvolin.usbrawpoc.slam.SlamRuntime

/**
 * The capture of one attached OTO. The device's parsed streams arrive here; every one is recorded
 * by a dual-UVC CaptureSessionWriter, camera units also go to cameraInput and slamInput, and IMU
 * samples to slamInput.
 */
class UsbRawCaptureEngine(context: Context, device: UsbDevice) : LatticeSessionSink {
    private val info = UsbDeviceInfo.from(device)
    val metrics = CapturePipelineMetrics()
    val recording = CaptureSessionWriter(context, info, selectEndpoint(info), BUFFER_BYTES, latticeDualUvc = true, metrics) { SlamRuntime.log(it) }

    @Volatile var cameraInput: SlamInput? = null
    @Volatile var slamInput: SlamInput? = null
    @Volatile var isRunning = true
        private set

    override fun writeH264AccessUnit(streamId: Int, payload: ByteArray, width: Int, height: Int, frameSequence: Long, timestampUs: Long, isKeyFrame: Boolean) {
        if (!isRunning) return
        val received = System.nanoTime()
        recording.writeH264AccessUnit(streamId, payload, width, height, frameSequence, timestampUs, isKeyFrame)
        cameraInput?.onCameraUnit(streamId, payload, width, height, timestampUs * 1_000L, received)
        slamInput?.onCameraUnit(streamId, payload, width, height, timestampUs * 1_000L, received)
    }

    override fun writeImuSamples(samples: List<LatticeImuSample>) {
        if (!isRunning) return
        recording.writeImuSamples(samples)
        slamInput?.onImu(samples)
    }

    override fun writeOstPacket(rawPacket: ByteArray) {
        if (isRunning) recording.writeOstPacket(rawPacket)
    }

    override fun writePcm(payload: ByteArray, sampleRate: Int, channels: Int, bits: Int, timestampUs: Long, micMask: Int) {
        if (isRunning) recording.writePcm(payload, sampleRate, channels, bits, timestampUs, micMask)
    }

    override fun writeEyeRaw10(eyeIndex: Int, packedRaw10: ByteArray, timestampUs: Long, frameIndex: Long) {
        if (isRunning) recording.writeEyeRaw10(eyeIndex, packedRaw10, timestampUs, frameIndex)
    }

    override fun updateProtocolStats(stats: LatticeStreamStats) = recording.updateProtocolStats(stats)

    override fun writeLidarTof0(frame: LatticeLidarFrame) {
        if (isRunning) recording.writeLidarTof0(frame)
    }

    /** Stops feeding and finishes the recording; later calls only return its totals. */
    fun stop(reason: String): CaptureStats {
        isRunning = false
        cameraInput = null
        slamInput = null
        return recording.close(reason)
    }

    private companion object {
        const val BUFFER_BYTES = 512 * 1024

        /** The first bulk or isochronous IN endpoint: where the device's video streams come in. */
        fun selectEndpoint(info: UsbDeviceInfo): EndpointSelection {
            val candidates = info.interfaces.flatMap { usbInterface -> usbInterface.endpoints.map { usbInterface to it } }
            val (usbInterface, endpoint) = candidates.firstOrNull { (_, endpoint) ->
                endpoint.direction == UsbConstants.USB_DIR_IN &&
                    endpoint.type in listOf(UsbConstants.USB_ENDPOINT_XFER_BULK, UsbConstants.USB_ENDPOINT_XFER_ISOC)
            } ?: candidates.firstOrNull() ?: error("OTO 没有可用的 USB 端点")
            return EndpointSelection(usbInterface.index, usbInterface.id, usbInterface.alternateSetting, endpoint.index, endpoint)
        }
    }
}
