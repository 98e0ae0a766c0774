/*
 * Holds one timestamped pose and applies it to points: rotate turns a vector by the quaternion,
 * and transform rotates it and then adds the position.
 */
package com.dorvolin.usbrawpoc.hand

import kotlin.math.abs
import kotlin.math.sqrt

/** 单帧位姿：q 为 xyzw 顺序的单位四元数。 */
data class HandWorldPose(val ns: Long, val position: V3, val q: DoubleArray, val quality: String) {
    init {
        require(ns > 0L && position.finite() && q.size == 4 && q.none { it.isInfinite() || it.isNaN() })
        val norm = sqrt(q.sumOf { it * it })
        require(abs(norm - 1.0) < 1e-3)
    }

    fun rotate(v: V3): V3 {
        // Renormalises q, then uses the short form v + 2s(u×v) + u×(2(u×v)), where u is the vector
        // part and s the scalar.
        val n = sqrt(q.sumOf { it * it }); val u = V3(q[0] / n, q[1] / n, q[2] / n); val s = q[3] / n
        val t = (u cross v) * 2.0
        return v + (t * s) + (u cross t)
    }

    fun transform(v: V3): V3 = rotate(v) + position
}
