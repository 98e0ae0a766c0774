/*
 * STAND-IN for the visual-inertial estimator, a native library the app calls by this name. It
 * reads the config SlamCalibration.write produced, takes IMU samples and stereo pairs, and reports
 * poses worked out from the IMU alone: gravity sets the first attitude, the gyro turns it, the
 * acceleration less gravity moves it. The pictures only decide the tracking state.
 */
package com.dorvolin.usbrawpoc.slam

import java.io.File
import kotlin.math.sqrt

class VioEstimator(configDirectory: File) : AutoCloseable {
    class Pose(val position: DoubleArray, val orientation: DoubleArray, val trackingMode: String)

    private val gyroBias: DoubleArray
    private val accelBias: DoubleArray
    private var attitude: DoubleArray? = null // IMU to world, w x y z
    private val gravity = mutableListOf<DoubleArray>()
    private val velocity = DoubleArray(3)
    private val position = DoubleArray(3)
    private var lastImuNs = 0L
    private var lastPairNs = 0L
    private var texturedPairs = 0

    init {
        fun vector(text: String, key: String) = Regex("^$key: \\[(.*)]$", RegexOption.MULTILINE).find(text)
            ?.groupValues?.get(1)?.split(",")?.map { it.trim().toDouble() }?.toDoubleArray()
            ?: error("estimator config lacks $key")
        val estimator = File(configDirectory, "estimator.yaml").readText()
        check(File(configDirectory, "imu.yaml").exists() && File(configDirectory, "cameras.yaml").exists()) { "estimator config incomplete" }
        gyroBias = vector(estimator, "init_dyn_bias_g")
        accelBias = vector(estimator, "init_dyn_bias_a")
    }

    @Synchronized
    fun addImu(ns: Long, accel: DoubleArray, gyro: DoubleArray) {
        val a = DoubleArray(3) { accel[it] - accelBias[it] }
        val q = attitude
        if (q == null) {
            // The first 20 samples, held still, give the direction of gravity.
            gravity += a
            if (gravity.size >= 20) attitude = levelled(DoubleArray(3) { i -> gravity.sumOf { it[i] } / gravity.size })
        } else if (lastImuNs in 1 until ns) {
            val dt = (ns - lastImuNs) / 1e9
            val w = DoubleArray(3) { gyro[it] - gyroBias[it] }
            val turned = multiply(q, doubleArrayOf(1.0, w[0] * dt / 2, w[1] * dt / 2, w[2] * dt / 2))
            val norm = sqrt(turned.sumOf { it * it })
            attitude = DoubleArray(4) { turned[it] / norm }
            val worldAccel = rotate(attitude!!, a).also { it[2] -= STANDARD_GRAVITY }
            for (i in 0..2) {
                velocity[i] = (velocity[i] + worldAccel[i] * dt) * 0.98
                position[i] += velocity[i] * dt
            }
        }
        lastImuNs = ns
    }

    /** Tracking once both pictures show texture and the attitude is known; IMU only otherwise. */
    @Synchronized
    fun addStereo(ns: Long, left: ByteArray, right: ByteArray, width: Int, height: Int): Pose {
        require(left.size == width * height && right.size == width * height)
        texturedPairs = if (textured(left) && textured(right)) texturedPairs + 1 else 0
        lastPairNs = ns
        val q = attitude ?: return Pose(DoubleArray(3), doubleArrayOf(0.0, 0.0, 0.0, 1.0), "initializing")
        val mode = when {
            texturedPairs >= 3 -> "tracking"
            texturedPairs > 0 -> "weak"
            else -> "imu_only"
        }
        return Pose(position.copyOf(), doubleArrayOf(q[1], q[2], q[3], q[0]), mode)
    }

    override fun close() = Unit

    private fun textured(gray: ByteArray): Boolean {
        var sum = 0.0
        var squares = 0.0
        for (i in gray.indices step 7) {
            val v = (gray[i].toInt() and 0xFF).toDouble()
            sum += v
            squares += v * v
        }
        val n = (gray.size + 6) / 7
        return squares / n - (sum / n) * (sum / n) > 25.0
    }

    private companion object {
        const val STANDARD_GRAVITY = 9.80665

        /** The shortest turn that takes the measured up direction to world +z. */
        fun levelled(up: DoubleArray): DoubleArray {
            val n = sqrt(up.sumOf { it * it })
            val u = DoubleArray(3) { up[it] / n }
            // Axis u × z, angle acos(u·z), as a half-angle quaternion.
            val w = 1.0 + u[2]
            if (w < 1e-9) return doubleArrayOf(0.0, 1.0, 0.0, 0.0)
            val q = doubleArrayOf(w, u[1], -u[0], 0.0)
            val norm = sqrt(q.sumOf { it * it })
            return DoubleArray(4) { q[it] / norm }
        }

        fun multiply(a: DoubleArray, b: DoubleArray) = doubleArrayOf(
            a[0] * b[0] - a[1] * b[1] - a[2] * b[2] - a[3] * b[3],
            a[0] * b[1] + a[1] * b[0] + a[2] * b[3] - a[3] * b[2],
            a[0] * b[2] - a[1] * b[3] + a[2] * b[0] + a[3] * b[1],
            a[0] * b[3] + a[1] * b[2] - a[2] * b[1] + a[3] * b[0],
        )

        fun rotate(q: DoubleArray, v: DoubleArray): DoubleArray {
            val p = multiply(multiply(q, doubleArrayOf(0.0, v[0], v[1], v[2])), doubleArrayOf(q[0], -q[1], -q[2], -q[3]))
            return doubleArrayOf(p[1], p[2], p[3])
        }
    }
}
