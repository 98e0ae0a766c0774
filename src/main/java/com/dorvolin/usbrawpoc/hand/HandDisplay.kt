/*
 * Immutable snapshot grouping lists of images, detections, poses and raw sizes with timestamps,
 * latency and compute times, and an epoch.
 */
package com.dorvolin.usbrawpoc.hand

import android.graphics.Bitmap

data class HandDisplay(
    val ns: Long,
    val updated: Long,
    val received: Long,
    val images: List<Bitmap?>,
    val detections: List<List<HandDetection>>,
    val poses: List<HandPose>,
    val latencyMs: Double,
    val computeMs: Double,
    val rawSizes: List<Pair<Int, Int>?>,
    val epoch: Long,
)
