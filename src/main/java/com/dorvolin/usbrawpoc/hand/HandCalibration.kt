/*
 * Parses right and left RGB camera intrinsics, fisheye coefficients and poses from a compact JSON
 * calibration, and turns pixels into unit rays. The constructor first builds SlamCalibration,
 * letting its exceptions escape, then reads the same JSON. Rays from both cameras come out in
 * camera 1 axes: ray inverts the fisheye model by Newton's method and rotates camera 0 rays with
 * cameraZeroToOne. secondaryOrigin and cam1ToImu supply the matching translation and inverse pose.
 */
package com.dorvolin.usbrawpoc.hand

import com.dorvolin.usbrawpoc.slam.SlamCalibration
import java.io.IOException
import java.security.NoSuchAlgorithmException
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import kotlin.math.tan
import org.json.JSONException
import org.json.JSONObject

class HandCalibration @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class) constructor(
    compact: String,
    device: String = "OTO_011",
) {

    internal val validated = SlamCalibration(compact, device)

    /**
     * Index 0 is the "r" camera and index 1 the "l" camera throughout.
     */
    private val cameras = listOf("r", "l").map { JSONObject(compact).getJSONObject("rgb").getJSONObject(it) }
    val sizes = cameras.map { c -> val j = c.getJSONArray("wh"); j.getInt(0) to j.getInt(1) }
    private val k = cameras.map { c -> val j = c.getJSONArray("K"); DoubleArray(4) { j.getDouble(it) } }
    private val d = cameras.map { c -> val j = c.getJSONArray("D"); DoubleArray(4) { j.getDouble(it) } }
    /**
     * Quaternions are read in w, x, y, z order.
     */
    private val r = cameras.map { c -> val j = c.getJSONArray("q"); rot(DoubleArray(4) { j.getDouble(it) }) }
    private val t = cameras.map { c -> val j = c.getJSONArray("t"); V3(j.getDouble(0), j.getDouble(1), j.getDouble(2)) }
    /**
     * Poses map p to R p + t, so this rotation together with secondaryOrigin carries camera 0
     * coordinates into camera 1.
     */
    private val cameraZeroToOne = mm(r[1], transpose(r[0]))
    val secondaryOrigin = t[1] - mv(cameraZeroToOne, t[0])

    /**
     * Inverts camera 1's pose: R transposed times (point minus t).
     */
    fun cam1ToImu(point: V3): V3 = mv(transpose(r[1]), point - t[1])

    fun ray(camera: Int, p: P2): V3 {
        val intrinsics = k[camera]
        val coefficients = d[camera]
        // Fisheye distortion polynomial: theta -> distorted radius.
        fun project(theta: Double): Double {
            val t2 = theta * theta
            return theta * (1 + t2 * (coefficients[0] + t2 * (coefficients[1] + t2 * (coefficients[2] + t2 * coefficients[3]))))
        }
        // K holds the focal scales at indices 0 and 1 and the principal point at 2 and 3.
        val x = (p.x - intrinsics[2]) / intrinsics[0]
        val y = (p.y - intrinsics[3]) / intrinsics[1]
        val r = hypot(x, y)
        // Distorted radii beyond the value reached at 1.55 rad are clamped, so the solve always
        // has a reachable target.
        val theta0 = min(r, project(1.55))
        var theta = theta0
        // Newton iterations inverting the distortion polynomial.
        repeat(8) {
            val t2 = theta * theta
            val value = theta * (1 + t2 * (coefficients[0] + t2 * (coefficients[1] + t2 * (coefficients[2] + t2 * coefficients[3]))))
            // This is the polynomial's derivative. The floor below avoids dividing by zero.
            val slope = 1 + t2 * (3 * coefficients[0] + t2 * (5 * coefficients[1] + t2 * (7 * coefficients[2] + 9 * t2 * coefficients[3])))
            theta = (theta - (value - theta0) / max(slope, 1e-8)).coerceIn(0.0, 1.55)
        }
        // tan(theta)/r rescales to undistorted pinhole coordinates. At the image centre r is 0,
        // theta stays 0 and the ray is (0,0,1).
        val scale = if (r > 1e-12) tan(theta) / r else 1.0
        return V3(x * scale, y * scale, 1.0).unit().let { if (camera != 1) mv(cameraZeroToOne, it).unit() else it }
    }

    companion object {
        private fun rot(q: DoubleArray): DoubleArray {
            val n = sqrt(q.sumOf { it * it })
            val (w, x, y, z) = q.map { it / n }
            return doubleArrayOf(
                1 - 2 * (y * y + z * z), 2 * (x * y - z * w), 2 * (x * z + y * w),
                2 * (x * y + z * w), 1 - 2 * (x * x + z * z), 2 * (y * z - x * w),
                2 * (x * z - y * w), 2 * (y * z + x * w), 1 - 2 * (x * x + y * y),
            )
        }
        /**
         * Row-major 3×3: element (row, col) comes from a's (col, row).
         */
        private fun transpose(a: DoubleArray) = DoubleArray(9) { a[(it % 3) * 3 + it / 3] }
        private fun mm(a: DoubleArray, b: DoubleArray) = DoubleArray(9) { i -> (0..2).sumOf { a[(i / 3) * 3 + it] * b[it * 3 + i % 3] } }
        private fun mv(a: DoubleArray, v: V3): V3 {
            val input = doubleArrayOf(v.x, v.y, v.z)
            val output = DoubleArray(3) { i -> (0..2).sumOf { a[i * 3 + it] * input[it] } }
            return V3(output[0], output[1], output[2])
        }
    }
}
