/*
 * Builds a small ARGB_8888 preview bitmap from a hand frame's RGBA bytes by nearest-neighbour
 * sampling. It reuses two int arrays across calls while the frame and output sizes stay the same.
 */
package com.dorvolin.usbrawpoc.hand

import android.graphics.Bitmap

import java.nio.ByteOrder
import kotlin.math.max

internal class HandThumbnail {
    /**
     * Holds the whole source frame as ints and is reallocated only when width*height changes.
     */
    private var sourcePixels = IntArray(0)

    private var scratch = IntArray(0)

    // Downsamples to at most 512 px on the long side. Bytes [R,G,B,A] read little-endian give the int
    // 0xAABBGGRR, while ARGB_8888 pixels are 0xAARRGGBB, hence the R/B swap.
    fun create(frame: HandFrame): Bitmap {
        // Source pixels per output pixel, never below 1. A 1280x720 frame gives 1280/512 = 2.5, so
        // the output is 512x288, while a 400x300 frame keeps stride 1 and full size.
        val stride = max(1.0, max(frame.width, frame.height) / 512.0)
        val outWidth = (frame.width / stride).toInt().coerceAtLeast(1)
        val outHeight = (frame.height / stride).toInt().coerceAtLeast(1)
        if (scratch.size != outWidth * outHeight) {
            scratch = IntArray(outWidth * outHeight)
        }
        val source = frame.pixels.rgba
            .duplicate()
            .order(ByteOrder.LITTLE_ENDIAN)
            .asIntBuffer()
        if (sourcePixels.size != frame.width * frame.height) {
            sourcePixels = IntArray(frame.width * frame.height)
        }
        // Copies exactly width*height ints from the buffer's position, so the frame must supply at
        // least that many pixels.
        source.get(sourcePixels)
        for (row in 0 until outHeight) {
            for (column in 0 until outWidth) {
                // Output row r reads source row height*r/outHeight and output column c reads
                // width*c/outWidth, both with integer division, so the indices stay inside the
                // frame.
                val pixel = sourcePixels[frame.height * row / outHeight * frame.width + frame.width * column / outWidth]
                scratch[row * outWidth + column] =
                    (pixel and -0x1000000) or ((pixel and 0xff) shl 16) or (pixel and 0xff00) or
                        ((pixel ushr 16) and 0xff)
            }
        }
        return Bitmap.createBitmap(scratch, outWidth, outHeight, Bitmap.Config.ARGB_8888)
    }

}
