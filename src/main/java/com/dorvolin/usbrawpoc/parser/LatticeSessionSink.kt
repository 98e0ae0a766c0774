package com.dorvolin.usbrawpoc.parser

/** Where the device's parsed streams arrive while a capture runs; the recording implements it. */
interface LatticeSessionSink {
    fun writeOstPacket(rawPacket: ByteArray)

    fun writeH264AccessUnit(
        streamId: Int,
        payload: ByteArray,
        width: Int,
        height: Int,
        frameSequence: Long,
        timestampUs: Long,
        isKeyFrame: Boolean,
    )

    fun writePcm(payload: ByteArray, sampleRate: Int, channels: Int, bits: Int, timestampUs: Long, micMask: Int)

    fun writeImuSamples(samples: List<LatticeImuSample>)

    fun writeEyeRaw10(eyeIndex: Int, packedRaw10: ByteArray, timestampUs: Long, frameIndex: Long)

    fun updateProtocolStats(stats: LatticeStreamStats)

    fun writeLidarTof0(frame: LatticeLidarFrame)
}

/** One IMU sample at device time: acceleration in m/s², rotation rate in rad/s. */
data class LatticeImuSample(
    val timestampUs: Long,
    val sequence: Long,
    val ax: Double,
    val ay: Double,
    val az: Double,
    val gx: Double,
    val gy: Double,
    val gz: Double,
    val temperatureC: Double,
)

/** Running totals of the device's stream protocol: what arrived and what was lost. */
data class LatticeStreamStats(
    val ostPackets: Long = 0,
    val lostPackets: Long = 0,
    val duplicatePackets: Long = 0,
    val ostCrcErrors: Long = 0,
    val cam0UvcFrames: Long = 0,
    val cam1UvcFrames: Long = 0,
    val cam0AccessUnits: Long = 0,
    val cam1AccessUnits: Long = 0,
    val droppedAccessUnits: Long = 0,
    val audioBytes: Long = 0,
    val imuSamples: Long = 0,
    val badImuFrames: Long = 0,
    val lidarFrames: Long = 0,
    val lidarInvalidPackets: Long = 0,
    val lidarEmptyPackets: Long = 0,
)
