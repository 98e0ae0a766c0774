package com.dorvolin.usbrawpoc.replay

/** What a recording holds, per stream, for replay: encoded frames by topic, IMU and audio. */
class ReplaySessionIndex(
    val frames: Map<String, List<IndexedEncodedFrame>>,
    val imu: List<IndexedImuSample>,
    val audio: List<IndexedAudioChunk>,
)

/**
 * One encoded frame and where its payload lies: a file offset and sizes for MCAP, or an HDF5
 * dataset and row.
 */
class IndexedEncodedFrame(
    val topic: String,
    val sequence: Long,
    val timestampNs: Long,
    val width: Int,
    val height: Int,
    val keyFrame: Boolean,
    val fileOffset: Long,
    val recordBytes: Int,
    val payloadOffset: Int,
    val payloadBytes: Int,
    val codecProfile: String,
    val sensorTimestampNs: Long,
    val compressed: Boolean,
    val dataset: String,
    val row: Long,
)

/** One IMU sample: acceleration in g, rotation rate in degrees per second. */
class IndexedImuSample(
    val timestampNs: Long,
    val ax: Float,
    val ay: Float,
    val az: Float,
    val gx: Float,
    val gy: Float,
    val gz: Float,
    val sensorTimestampNs: Long,
)

/** One PCM chunk and where its samples lie, as for IndexedEncodedFrame. */
class IndexedAudioChunk(
    val timestampNs: Long,
    val sampleRate: Int,
    val channels: Int,
    val bitsPerSample: Int,
    val recordBytes: Int,
    val frames: Int,
    val fileOffset: Long,
    val payloadOffset: Int,
    val payloadBytes: Int,
    val sensorTimestampNs: Long,
    val dataset: String,
    val row: Long,
)

/** Bounds the memory an index may take; reserve throws once the total would pass the limit. */
class ReplayIndexBudget(private val limitBytes: Long = 256L * 1024 * 1024) {
    private var reserved = 0L

    fun reserve(bytes: Long) {
        require(bytes >= 0 && bytes <= limitBytes - reserved) { "回放索引超出内存上限" }
        reserved += bytes
    }
}
