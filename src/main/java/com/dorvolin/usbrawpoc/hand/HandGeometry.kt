/*
 * Geometry helpers for a 21-point hand: bone lengths, interpolated quantiles, clamped ramps,
 * camera-dependent rotations between raw and display pixels, and two-ray triangulation.
 */
package com.dorvolin.usbrawpoc.hand

// Wrist (0) to each finger base, then three joints along every finger.
val HAND_BONES = (0..4).flatMap { finger ->
    val base = finger * 4
    // Gives 20 bones; finger 1 yields 0-5, 5-6, 6-7, 7-8.
    listOf(0 to base + 1) + (1..3).map { index -> base + index to base + index + 1 }
}

/**
 * Needs at least 21 points; lengths follow HAND_BONES order.
 */
fun lengths(p: List<V3>): DoubleArray = DoubleArray(20) { bone ->
    (p[HAND_BONES[bone].second] - p[HAND_BONES[bone].first]).norm()
}

fun quantile(a: DoubleArray, f: Double): Double {
    if (a.isEmpty()) return Double.NaN
    val sorted = a.sorted()
    // Linear interpolation, f expected in 0..1: five values with f=0.9 give position 3.6, so
    // sorted[3] plus 0.6 of the gap to sorted[4].
    val position = (sorted.size - 1) * f
    val lower = position.toInt()
    val upper = minOf(lower + 1, sorted.lastIndex)
    val fraction = position - lower
    return sorted[lower] + fraction * (sorted[upper] - sorted[lower])
}

fun ramp(v: Double, lo: Double, hi: Double): Double =
    ((v - lo) / (hi - lo)).coerceIn(0.0, 1.0)

/**
 * For the same camera, width and height, displayPoint undoes this rotation exactly.
 */
fun rawPoint(camera: Int, p: P2, width: Int, height: Int): P2 = when (camera) {
    0 -> P2(p.y, height - 1 - p.x)
    else -> P2(width - 1 - p.y, p.x)
}

fun displayPoint(camera: Int, p: P2, width: Int, height: Int): P2 = when (camera) {
    0 -> P2(height - 1 - p.y, p.x)
    else -> P2(p.y, width - 1 - p.x)
}

// Weighted midpoint of the closest approach between ray a (from zero) and ray b (from origin).
fun triangulate(
    a: V3,
    b: V3,
    origin: V3,
    w0: Double = 1.0,
    w1: Double = 1.0,
): Triangulated {
    val d00 = a.dot(a)
    val d11 = b.dot(b)
    val denominator = a.cross(b).dot(a.cross(b))
    val d01 = a.dot(b)
    // The squared cross product equals d00*d11*sin²θ, so nearly parallel or non-finite rays return
    // an all-NaN result.
    if (!a.finite() || !b.finite() || denominator <= 1e-10 * d00 * d11) {
        return Triangulated(V3.NAN, Double.NaN, Double.NaN, Double.NaN)
    }
    val b0 = a.dot(origin)
    val b1 = b.dot(origin)
    val lambda0 = (d11 * b0 - d01 * b1) / denominator
    val lambda1 = (d01 * b0 - d00 * b1) / denominator
    val ray0 = a * lambda0
    val ray1 = origin + b * lambda1
    // Non-finite weights become 1e-3 and others are floored there, so the weight sum never reaches
    // zero.
    val weight0 = if (w0.isInfinite() || w0.isNaN()) 1e-3 else maxOf(w0, 1e-3)
    val weight1 = if (w1.isInfinite() || w1.isNaN()) 1e-3 else maxOf(w1, 1e-3)
    return Triangulated(
        ((ray0 * weight0) + (ray1 * weight1)) * (1.0 / (weight0 + weight1)),
        (ray0 - ray1).norm(),
        lambda0,
        lambda1,
    )
}
