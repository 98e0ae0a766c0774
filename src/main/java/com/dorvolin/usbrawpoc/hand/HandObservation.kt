/*
 * Bundles one hand estimate: raw points with per-point inlier flags, joint confidences, gap
 * statistics and both source detections.
 */
package com.dorvolin.usbrawpoc.hand

data class HandObservation(
    val side: String,
    val raw: List<V3>,
    val inliers: BooleanArray,
    val quality: BoneEvidence,
    val jointConfidence: DoubleArray,
    val medianGap: Double,
    val p90Gap: Double,
    val left: HandDetection,
    val right: HandDetection,
    val explicitSide: Boolean,
)
