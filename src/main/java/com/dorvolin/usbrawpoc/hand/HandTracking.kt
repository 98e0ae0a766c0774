package com.dorvolin.usbrawpoc.hand

import kotlin.math.exp
import kotlin.math.sqrt

/**
 * Returns null unless at least 12 joints are inliers, the median ray gap is at most 0.025 and the
 * 90th percentile at most 0.04.
 */
internal fun reconstructHand(
    cal: HandCalibration,
    left: HandDetection,
    right: HandDetection,
): HandObservation? {
    // Joint i of the left detection is paired with joint i of the right detection.
    val left0 = left.points.map { cal.ray(1, it) }
    val right0 = right.points.map { cal.ray(0, it) }
    val joints =
        (0..20).map { joint ->
            triangulate(left0[joint], right0[joint], cal.secondaryOrigin, left.confidence[joint], right.confidence[joint])
        }
    // A joint counts as in front only with a finite point and positive depth in both views; only
    // those joints feed the gap quantiles.
    val front = BooleanArray(21) { joints[it].point.finite() && joints[it].depth0 > 0.0 && joints[it].depth1 > 0.0 }
    val gaps = joints.indices.filter { front[it] }.map { joints[it].gap }.toDoubleArray()
    val median = quantile(gaps, 0.5)
    val p90 = quantile(gaps, 0.9)
    val inliers = BooleanArray(21) { front[it] && joints[it].gap <= 0.04 }
    // Accept only with enough inlier joints and small ray gaps overall.
    if (inliers.count { it } < 12 ||
        median.isInfinite() || median.isNaN() || median > 0.025 ||
        p90 > 0.04
    ) {
        return null
    }
    val points = joints.map { it.point }
    // Geometric mean of confidences times a Gaussian of the gap, clamped to [0.02, 1]; e.g.
    // confidences 0.81 and 1.0 with gap 0.04 give 0.9·e⁻¹ ≈ 0.33.
    val weights = DoubleArray(21) { joint ->
        if (!front[joint]) 0.02 else (sqrt(left.confidence[joint] * right.confidence[joint]) *
            exp(-((joints[joint].gap / 0.04).let { it * it }))).coerceIn(0.02, 1.0)
    }
    // The side is always taken from the left detection; this records whether both detections
    // agreed.
    val sameBasis = left.side == right.side
    return HandObservation(
        side = left.side,
        outputPoints = points,
        inlierMask = inliers,
        boneEvidence = boneEvidence(
            points,
            listOf(left0, right0),
            arrayOf(left.confidence, right.confidence),
            listOf(V3.ZERO, cal.secondaryOrigin),
            inliers,
        ),
        weights = weights,
        gapMedian = median,
        gapP90 = p90,
        camera0 = left,
        camera1 = right,
        rawAnatomyAgreed = sameBasis,
    )
}
