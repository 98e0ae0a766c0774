/*
 * Immutable 3D vector math for the hand and pose code.
 */
package com.dorvolin.usbrawpoc.hand

import kotlin.math.max
import kotlin.math.sqrt

data class V3(val x: Double, val y: Double, val z: Double) {
    operator fun plus(b: V3) = V3(x + b.x, y + b.y, z + b.z)
    operator fun minus(b: V3) = V3(x - b.x, y - b.y, z - b.z)
    operator fun times(s: Double) = V3(x * s, y * s, z * s)
    infix fun dot(b: V3) = x * b.x + y * b.y + z * b.z
    /**
     * Right-handed cross product, which HandWorldPose.rotate depends on.
     */
    infix fun cross(b: V3) = V3(y * b.z - z * b.y, z * b.x - x * b.z, x * b.y - y * b.x)
    fun norm() = sqrt(this dot this)
    /**
     * Clamping the length at 1e-12 makes a zero vector return ZERO instead of NaN.
     */
    fun unit(): V3 = this * (1.0 / max(norm(), 1e-12))
    fun finite(): Boolean = x.isFinite() && y.isFinite() && z.isFinite()
    companion object { val ZERO = V3(0.0, 0.0, 0.0); val NAN = V3(Double.NaN, Double.NaN, Double.NaN) }
}

/** The 21 joints of one hand. */
typealias Points = List<V3>
