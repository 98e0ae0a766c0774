/*
 * Converts either a pooled YUV storage or an android.media.Image into the RGBA bytes of a
 * HandPixels through convertHandYuv, reusing one ARGB staging array sized from handInputSize and
 * the configured long side. The Image path first copies every plane, with its row and pixel
 * strides, into per-plane scratch arrays and then converts the crop rectangle.
 */
package com.dorvolin.usbrawpoc.hand

import android.media.Image

/**
 * Not thread-safe: the plane scratch and ARGB staging buffers are reused between calls.
 * Plane bytes are copied out of the Image before conversion.
 */
class HandImageConverter(
    private val longSide: Int = 640,
) {
    private val scratch = Array(3) { ByteArray(0) }
    private val rows = IntArray(3)
    private val strides = IntArray(3)
    private var packed = IntArray(0)

    fun convert(camera: Int, image: HandYuvPool.Storage, pixels: HandPixels) {
        val (width, height) = handInputSize(image.width, image.height, longSide)
        // Reallocated only when the output size changes; convertHandYuv rejects a staging array
        // smaller than its output.
        if (packed.size != width * height) packed = IntArray(width * height)
        convertHandYuv(
            camera, image.width, image.height, image.left, image.top,
            image.planes, image.rows, image.strides, pixels.rgba, longSide, packed,
        )
    }

    fun convert(camera: Int, image: Image, pixels: HandPixels) {
        require(image.planes.size == 3)
        for ((index, plane) in image.planes.withIndex()) {
            // duplicate has its own position, so copying out does not move the Image's own buffer.
            val src = plane.buffer.duplicate()
            val len = src.remaining()
            require(len <= 8 * 1024 * 1024) { "Unexpected YUV plane allocation" }
            // Later frames with the same plane length reuse the array.
            if (scratch[index].size != len) scratch[index] = ByteArray(len)
            src.get(scratch[index])
            rows[index] = plane.rowStride
            strides[index] = plane.pixelStride
        }
        val crop = image.cropRect
        val (width, height) = handInputSize(crop.width(), crop.height(), longSide)
        if (packed.size != width * height) packed = IntArray(width * height)
        convertHandYuv(
            camera,
            crop.width(), crop.height(), crop.left, crop.top, scratch, rows, strides,
            pixels.rgba, longSide, packed,
        )
    }
}
