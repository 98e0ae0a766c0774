package com.dorvolin.usbrawpoc.parser

/** LiDAR post-processing results, as Feature18Calibration.process reports them. */
object LidarPostProcessor {
    /**
     * ranges holds one range per cell (NaN where none is kept); the counts say how many echoes
     * each stage kept or removed.
     */
    data class Result(
        val ranges: FloatArray,
        val afterCrop: Int,
        val rejected: Int,
        val interpolated: Int,
        val expansionRemoved: Int,
        val slotModelRemoved: Int,
        val isolatedRemoved: Int,
        val secondEchoes: Int,
        val neighbourhood: Int,
        val points: FloatArray?,
    )
}
