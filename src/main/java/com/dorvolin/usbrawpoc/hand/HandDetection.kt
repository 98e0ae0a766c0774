/*
 * One hand's side, image points and confidences, with the score defaulting to the highest
 * confidence, or zero.
 */
package com.dorvolin.usbrawpoc.hand

data class HandDetection(
    val side: String,
    val points: List<P2>,
    val confidence: DoubleArray,
    val handednessScore: Double = confidence.maxOrNull() ?: 0.0,
)
