/*
 * Copies a width×height window of one byte per pixel out of a ByteBuffer into a packed array,
 * after checking that every byte it reads lies between the buffer's position and limit. It copies
 * a contiguous window in one bulk get, rows with pixelStride 1 one at a time, and anything else
 * byte by byte.
 */
package com.dorvolin.usbrawpoc.slam

import java.nio.ByteBuffer

internal fun copySlamLuma(
    source: ByteBuffer,
    rowStride: Int,
    pixelStride: Int,
    left: Int,
    top: Int,
    width: Int,
    height: Int,
    destination: ByteArray,
) {
    require(width > 0 && height > 0 && left >= 0 && top >= 0 && rowStride > 0 && pixelStride > 0)
    require(width.toLong() * height == destination.size.toLong())
    // The window's last pixel in a row must fit within one row stride, so rows never overlap; e.g.
    // left 2, width 3 and pixelStride 2 need rowStride of at least 9.
    require((left.toLong() + width - 1L) * pixelStride + 1L <= rowStride.toLong())
    val base = source.position().toLong() + top.toLong() * rowStride + left.toLong() * pixelStride
    val last = base +
        (height - 1).toLong() * rowStride +
        (width - 1).toLong() * pixelStride
    require(base >= 0 && last < source.limit().toLong()) {
        "解码亮度平面不完整，SLAM 已停止"
    }

    // Reading through a duplicate leaves the caller's position unchanged.
    val buffer = source.duplicate()
    if (pixelStride == 1 && rowStride == width) {
        buffer.position(base.toInt())
        buffer.get(destination)
        return
    }

    repeat(height) { row ->
        val offset = (base + row.toLong() * rowStride).toInt()
        if (pixelStride == 1) {
            buffer.position(offset)
            buffer.get(destination, row * width, width)
        } else {
            repeat(width) { col -> destination[row * width + col] = buffer[offset + col * pixelStride] }
        }
    }
}
