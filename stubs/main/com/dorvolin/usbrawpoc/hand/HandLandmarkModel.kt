/*
 * STAND-IN for the hand landmark model and its runtime, which the app calls by this name. It
 * finds the hands the OTO device stand-in draws: every joint is a disc whose chroma tells the
 * hand (blue for "Left", red for "Right") and whose luma tells the joint (64 + 6 per joint index).
 * Each joint is the centroid of its disc's pixels; its confidence is how much of the disc was seen.
 */
package com.dorvolin.usbrawpoc.hand

import android.content.Context
import java.nio.ByteBuffer
import kotlin.math.abs
import kotlin.math.roundToInt

class HandLandmarkModel(context: Context, gpu: Boolean) : AutoCloseable {
    private val sums = Array(2) { DoubleArray(21 * 3) }

    /** rgba holds width × height pixels as R, G, B, A bytes, upright. */
    fun detect(rgba: ByteBuffer, width: Int, height: Int): List<HandDetection> {
        sums.forEach { it.fill(0.0) }
        val pixels = rgba.duplicate()
        // Every other pixel each way is enough to find a disc and its centre.
        for (y in 0 until height step 2) for (x in 0 until width step 2) {
            val at = (y * width + x) * 4
            val r = pixels.get(at).toInt() and 0xFF
            val g = pixels.get(at + 1).toInt() and 0xFF
            val b = pixels.get(at + 2).toInt() and 0xFF
            val luma = 0.257 * r + 0.504 * g + 0.098 * b + 16
            val u = -0.148 * r - 0.291 * g + 0.439 * b + 128
            val v = 0.439 * r - 0.368 * g - 0.071 * b + 128
            // Only a disc's saturated core counts: its edges blend with what lies around it.
            if (abs(u - 128) < 14 || abs(v - 128) < 14) continue
            val joint = ((luma - 64) / 6).roundToInt()
            if (joint !in 0..20 || abs(luma - (64 + 6 * joint)) > 2.5) continue
            val hand = if (v > u) 1 else 0
            sums[hand][joint * 3] += 1.0
            sums[hand][joint * 3 + 1] += x.toDouble()
            sums[hand][joint * 3 + 2] += y.toDouble()
        }
        return listOf("Left", "Right").mapIndexedNotNull { hand, side ->
            val sum = sums[hand]
            val found = (0..20).filter { sum[it * 3] >= 2 }
            if (found.size < 15 || 0 !in found) return@mapIndexedNotNull null
            val wrist = P2(sum[1] / sum[0], sum[2] / sum[0])
            HandDetection(
                side,
                List(21) { if (it in found) P2(sum[it * 3 + 1] / sum[it * 3], sum[it * 3 + 2] / sum[it * 3]) else wrist },
                DoubleArray(21) { if (it in found) (sum[it * 3] / 12.0).coerceAtMost(1.0) else 0.0 },
            )
        }
    }

    override fun close() = Unit
}
