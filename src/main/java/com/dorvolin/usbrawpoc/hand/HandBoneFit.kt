/*
 * Adjusts 21 hand joints so that each bone matches a target length, while moving high-confidence
 * joints least. fitHandBones first builds a fallback with projectHandBones. It then runs six
 * linearised solves, each restarting from the source pose: it factors a 20×20 system by Cholesky
 * and pushes joints along bone directions by mass-weighted impulses. Any degenerate or non-finite
 * step returns the fallback. Otherwise the exactly re-projected result competes with the fallback
 * on confidence-weighted squared displacement.
 */
package com.dorvolin.usbrawpoc.hand

import kotlin.math.sqrt

fun fitHandBones(
    source: List<V3>,
    target: DoubleArray,
    confidence: DoubleArray,
): List<V3> {
    // Bad joint or length input throws IllegalArgumentException instead of falling back.
    require(source.size == 21 && source.all { it.finite() })
    require(target.size == 20 && target.all { it.isFinite() && it > 0.0 })
    // If any source bone has zero or non-finite length, the pose is returned unchanged.
    val fallback = projectHandBones(source, target) ?: return source
    if (confidence.size != 21 || confidence.any { !it.isFinite() }) return fallback
    // Clamping bounds inverse masses to the range 1 to 10. A confidence of 0.05 becomes 0.1, so
    // that joint moves ten times as readily as one at 1.0.
    val k = DoubleArray(21) { confidence[it].coerceIn(0.1, 1.0) }
    // The wrist (index 0) is pinned; other joints move inversely to their confidence.
    val inverseMass = DoubleArray(21) { if (it == 0) 0.0 else 1.0 / k[it] }
    val factor = Array(20) { DoubleArray(20) }
    val residual = DoubleArray(20)
    val solution = DoubleArray(20)
    var current = source.toMutableList()
    repeat(6) {
        val vectors = HAND_BONES.map { current[it.second] - current[it.first] }
        if (vectors.any { it.norm() < 1e-8 }) return fallback
        val unit = vectors.map { it.unit() }
        // Lower triangle of the linearised bone-length constraint system.
        for (row in HAND_BONES.indices) {
            val a = HAND_BONES[row].first
            val b = HAND_BONES[row].second
            // Linearises around current but measures the change from source, so each pass solves
            // for one displacement from the original pose. A positive value means the bone is too
            // long.
            residual[row] = vectors[row].norm() - target[row] +
                unit[row].dot(source[b] - current[b] - (source[a] - current[a]))
            for (col in 0..row) {
                val c = HAND_BONES[col].first
                val d = HAND_BONES[col].second
                // Signed sum of the inverse masses of joints shared by both bones, so a wrist
                // bone's diagonal gets only its child's inverse mass.
                val jacobian =
                    (if (a == c) inverseMass[a] else 0.0) + (if (b == d) inverseMass[b] else 0.0) -
                        (if (a == d) inverseMass[a] else 0.0) - (if (b == c) inverseMass[b] else 0.0)
                // Only the lower triangle is filled and later read. The 1e-8 adds a small ridge to
                // the diagonal.
                factor[row][col] =
                    jacobian * unit[row].dot(unit[col]) + if (row == col) 1e-8 else 0.0
            }
        }
        // In-place Cholesky factorisation.
        for (row in 0 until 20) {
            var sum = factor[row][row]
            for (column in 0 until row) sum -= factor[row][column] * factor[row][column]
            // A non-positive pivot means the system is not positive definite, so the fit gives up.
            if (!sum.isFinite() || sum <= 0.0) return fallback
            factor[row][row] = sqrt(sum)
            for (pending in row + 1 until 20) {
                var value = factor[pending][row]
                for (column in 0 until row) value -= factor[pending][column] * factor[row][column]
                factor[pending][row] = value / factor[row][row]
            }
        }
        // Forward and back substitution.
        for (row in 0 until 20) {
            var value = residual[row]
            for (column in 0 until row) value -= factor[row][column] * solution[column]
            solution[row] = value / factor[row][row]
        }
        for (row in 19 downTo 0) {
            var value = solution[row]
            // Reads the factor transposed, which solves L-transpose x = y in place.
            for (column in row + 1 until 20) value -= factor[column][row] * solution[column]
            solution[row] = value / factor[row][row]
        }
        // Restarting from source on every pass keeps the update a single displacement from the
        // input.
        val next = source.toMutableList()
        for (row in HAND_BONES.indices) {
            val a = HAND_BONES[row].first
            val b = HAND_BONES[row].second
            val impulse = unit[row] * solution[row]
            // A positive solution shortens the bone: a moves toward b and b toward a, while the
            // wrist never moves.
            next[a] += impulse * inverseMass[a]
            next[b] -= impulse * inverseMass[b]
        }
        current = next
        if (current.any { !it.finite() }) return fallback
    }
    // Re-projection makes the lengths exact, since the linear step only approximates them.
    val optimized = projectHandBones(current, target) ?: return fallback
    // Ties keep the fallback.
    return if (score(source, k, optimized) < score(source, k, fallback)) optimized else fallback
}
/**
 * Confidence-weighted sum of squared joint moves. Lower means the fit stayed closer to trusted
 * joints.
 */
private fun score(original: List<V3>, k: DoubleArray, solution: List<V3>): Double {
    var total = 0.0
    for (i in solution.indices) {
        val delta = solution[i] - original[i]
        total += k[i] * delta.dot(delta)
    }
    return total
}
/**
 * Walks bones in list order, keeping each bone's original direction but starting from the already
 * moved parent, so parents must precede children. Returns null on a degenerate bone.
 */
fun projectHandBones(points: List<V3>, target: DoubleArray): List<V3>? {
    val output = points.toMutableList()
    for (bone in HAND_BONES.indices) {
        val (a, b) = HAND_BONES[bone]
        val direction = points[b] - points[a]
        if (!direction.finite() || direction.norm() < 1e-9) return null
        output[b] = output[a] + direction.unit() * target[bone]
    }
    return output
}
