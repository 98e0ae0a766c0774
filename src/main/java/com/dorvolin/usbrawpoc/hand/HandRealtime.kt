package com.dorvolin.usbrawpoc.hand

import kotlin.math.max
import kotlin.math.min

/** Single source of the frame freshness and input size policy. */
object HandRealtime {
    /**
     * 100 ms in nanoseconds.
     */
    const val MAX_AGE_NS = 100_000_000L
    fun fresh(received: Long, now: Long): Boolean =
        received > 0 && now >= received && now - received <= MAX_AGE_NS

    const val INPUT_LONG_SIDE = 640

    /**
     * Requires receipt within 100 ms and decoding after receipt, no more than 5 ms ago.
     */
    fun admit(received: Long, decoded: Long, now: Long): Boolean =
        fresh(received, now) &&
            decoded >= received &&
            now >= decoded &&
            now - decoded <= 5_000_000L
}

/**
 * Returns (height, width), scaled so the long side is at most longSide and never upscaled; e.g.
 * 1280×720 with longSide 640 gives (360, 640).
 */
fun handInputSize(width: Int, height: Int, longSide: Int): Pair<Int, Int> {
    require(width in 1..1280 && height in 1..1280 && longSide in 1..1280)
    val scale = min(1.0, longSide.toDouble() / max(width, height))
    return max(1, (height * scale).toInt()) to max(1, (width * scale).toInt())
}

/**
 * Maps a point in the upright detector input back to raw camera coordinates. When the raw image is
 * exactly twice the input size, a half-pixel offset is added so the point lands on the center of the
 * 2×2 block it was sampled from.
 */
internal fun rawHandSample(
    camera: Int,
    upright: P2,
    rawWidth: Int,
    rawHeight: Int,
    inputWidth: Int,
    inputHeight: Int,
): P2 {
    require(inputWidth > 0 && inputHeight > 0)
    // Upright x spans the raw height and upright y the raw width, so the input is a quarter turn
    // from the raw frame.
    val half = if (
        rawHeight == inputWidth * 2 &&
        rawWidth == inputHeight * 2
    ) 0.5 else 0.0
    return rawPoint(
        camera,
        P2(
            half + upright.x * rawHeight / inputWidth,
            half + upright.y * rawWidth / inputHeight,
        ),
        rawWidth,
        rawHeight,
    )
}
