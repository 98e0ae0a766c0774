/*
 * Converts a cropped three-plane YUV 4:2:0 image into packed RGBA bytes, turned a quarter turn
 * (clockwise for camera 0, counter-clockwise for camera 1) and resampled to the size from
 * handInputSize. Plane lengths are checked against the farthest sample before any read. Each pixel
 * uses the nearest sample, or a 2x2 average when the output is exactly half the source in each
 * rotated dimension.
 */
package com.dorvolin.usbrawpoc.hand

import java.nio.ByteBuffer
import java.nio.ByteOrder

fun convertHandYuv(
    camera: Int,
    width: Int,
    height: Int,
    cropX: Int,
    cropY: Int,
    planes: Array<ByteArray>,
    rows: IntArray,
    strides: IntArray,
    output: ByteBuffer,
    longSide: Int = 1280,
    scratch: IntArray? = null,
) {
    require(camera in 0..1)
    require(width in 1..1280 && height in 1..1280)
    require(cropX in 0..8192 && cropY in 0..8192)
    val (outWidth, outHeight) = handInputSize(width, height, longSide)
    require(planes.size == 3 && rows.size == 3 && strides.size == 3)
    require(output.capacity() >= outWidth * outHeight * 4)
    for (plane in 0..2) {
        require(rows[plane] > 0 && strides[plane] > 0)
        val divisor = if (plane == 0) 1 else 2
        val lastRow = (cropY + height - 1) / divisor
        val lastColumn = (cropX + width - 1) / divisor
        // Checks the bottom-right crop sample; chroma is halved on both axes, so a crop ending at
        // row 479 needs chroma row 239.
        require(lastRow.toLong() * rows[plane] + lastColumn.toLong() * strides[plane] < planes[plane].size) {
            "YUV plane is shorter than its crop/stride"
        }
    }
    // The duplicate keeps put from moving the caller's position; position and limit are set at the
    // end.
    val dst = output.duplicate().order(ByteOrder.LITTLE_ENDIAN).asIntBuffer()
    val argb = scratch ?: IntArray(outWidth * outHeight)
    require(argb.size >= outWidth * outHeight)
    // For example, a 1280x720 crop with a 360x640 output.
    val exactHalf = width == outHeight * 2 && height == outWidth * 2

    for (y in 0 until outHeight) {
        for (x in 0 until outWidth) {
            // Output rows walk source columns: with width 1280 and outHeight 640, y 10 reads crop
            // column 20, or 1259 for camera 1.
            val sourceShortX = ((y * width) / outHeight).let { if (camera == 0) it else width - 1 - it }
            val sourceShortY = ((x * height) / outWidth).let { if (camera == 0) height - 1 - it else it }
            val sx = cropX + sourceShortX
            val sy = cropY + sourceShortY
            val yPlane = planes[0]
            var yValue = yPlane[sy * rows[0] + sx * strides[0]].toInt() and 0xff
            var u = planes[1][(sy / 2) * rows[1] + (sx / 2) * strides[1]].toInt() and 0xff
            var v = planes[2][(sy / 2) * rows[2] + (sx / 2) * strides[2]].toInt() and 0xff
            if (exactHalf) {
                // The neighbour steps inward for each camera's direction, so it stays inside the
                // crop that the bounds check covers.
                val sx1 = sx + if (camera == 0) 1 else -1
                val sy1 = sy + if (camera == 0) -1 else 1
                yValue = (
                    yValue +
                        (yPlane[sy * rows[0] + sx1 * strides[0]].toInt() and 0xff) +
                        (yPlane[sy1 * rows[0] + sx * strides[0]].toInt() and 0xff) +
                        (yPlane[sy1 * rows[0] + sx1 * strides[0]].toInt() and 0xff) + 2
                    ) / 4
                // Averaged only when the 2x2 block straddles chroma cells, as with an odd crop
                // offset; otherwise all four pixels share one chroma sample.
                if (sx / 2 != sx1 / 2 || sy / 2 != sy1 / 2) {
                    fun chroma(plane: Int, initial: Int): Int =
                        (
                            initial +
                            (planes[plane][(sy / 2) * rows[plane] + (sx1 / 2) * strides[plane]].toInt() and 0xff) +
                            (planes[plane][(sy1 / 2) * rows[plane] + (sx / 2) * strides[plane]].toInt() and 0xff) +
                            (planes[plane][(sy1 / 2) * rows[plane] + (sx1 / 2) * strides[plane]].toInt() and 0xff) + 2
                            ) / 4
                    u = chroma(1, u)
                    v = chroma(2, v)
                }
            }
            val c = yValue - 16
            val d = u - 128
            val e = v - 128
            // BT.601 limited-range integer conversion: Y 16 with neutral chroma gives 0, and Y 235
            // gives (298*219+128) shr 8 = 255.
            val r = (298 * c.coerceAtLeast(0) + 409 * e + 128 shr 8).coerceIn(0, 255)
            val g = (298 * c.coerceAtLeast(0) - 100 * d - 208 * e + 128 shr 8).coerceIn(0, 255)
            val b = (298 * c.coerceAtLeast(0) + 516 * d + 128 shr 8).coerceIn(0, 255)
            // Stored as little-endian ints, this becomes the bytes R, G, B, A.
            argb[y * outWidth + x] = 0xff000000.toInt() or (b shl 16) or (g shl 8) or r
        }
    }
    dst.put(argb, 0, outWidth * outHeight)
    output.position(0)
    output.limit(outWidth * outHeight * 4)
}
