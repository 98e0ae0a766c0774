/*
 * Immutable record of one camera's pixels and size, with timestamps and timing figures; decodedAt
 * defaults to System.nanoTime() at construction.
 */
package com.dorvolin.usbrawpoc.hand

import android.graphics.Bitmap

data class HandFrame(
    val camera: Int,
    val ns: Long,
    val received: Long,
    val pixels: HandPixels,
    val width: Int,
    val height: Int,
    val epoch: Long,
    val previewImage: Bitmap? = null,
    val decodedAt: Long = System.nanoTime(),
    val feedAgeMs: Double = 0.0,
    val codecMs: Double = 0.0,
    val imageMs: Double = 0.0,
)
