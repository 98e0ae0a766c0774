package com.dorvolin.usbrawpoc.parser

/**
 * One LiDAR frame as the device delivers it: raw ToF shorts, or an assembled feature18 frame.
 * The optional mode17 bytes and calibrated depths are what a frame may carry besides.
 */
class LatticeLidarFrame(
    val shorts: ShortArray,
    val timestampNs: Long,
    val sequence: Long,
    val stripCount: Int,
    val feature18: Feature18Frame? = null,
    val mode17: ByteArray? = null,
    val calibratedDepthMeters: FloatArray? = null,
) {
    /** The ToF channel 0 samples. */
    val tof0: ShortArray get() = shorts
}
