package com.dorvolin.usbrawpoc.hand

internal class HandPoseFilter {
    private var previous: List<V3>? = null; private var velocity = List(21) { V3.ZERO }; private var last = 0L
    data class State(val points: List<V3>?, val velocity: List<V3>, val ns: Long)
    fun checkpoint() = State(previous, velocity, last)
    fun restore(state: State) { previous = state.points; velocity = state.velocity; last = state.ns }
    fun velocities() = velocity

    // Remove the along-bone part of each bone's relative velocity so the accepted points keep their bone lengths.
    fun constrain(points: List<V3>) {
        val next = velocity.toMutableList()
        HAND_BONES.forEach { (a, b) ->
            val u = (points[b] - points[a]).unit()
            // next[a] may already hold an earlier bone's correction, so the order of HAND_BONES
            // changes the result.
            val rel = velocity[b] - velocity[a]; next[b] = next[a] + rel - u * u.dot(rel)
        }
        // Preserve the corrected direction: scale all velocities uniformly so the largest norm stays at most 2.
        val magnitude = next.maxOf { it.norm() }
        val factor = minOf(1.0, 2.0 / magnitude.coerceAtLeast(1e-9))
        velocity = next.map { it * factor }
        previous = points.toList()
    }
    fun reset() { previous = null; velocity = List(21) { V3.ZERO }; last = 0 }

    fun apply(raw: List<V3>, measured: BooleanArray, confidence: DoubleArray, medianGap: Double, ns: Long): List<V3> {
        require(raw.size == 21 && measured.size == 21 && confidence.size == 21)
        val old = previous
        val dt = (ns - last) / 1e9
        // Restarts from raw with no history, a non-advancing clock, a gap above 0.1 s, or a joint
        // 0 jump above 0.09.
        val continuous = old != null && dt > 0 && dt <= 0.1 && (raw[0] - old[0]).norm() <= 0.09
        if (!continuous) { val copy = raw.toList(); previous = copy; velocity = List(21) { V3.ZERO }; last = ns; return copy }
        check(old != null)
        val predictedWrist = old[0] + velocity[0] * dt
        val innovation = (raw[0] - predictedWrist).norm()
        // Active motion has a larger innovation; trust it faster. Motion blur lowers the gain, and the output
        // never moves more than 0.005 away from the raw measurement.
        val innovationTrust = minOf(0.25, innovation / 0.06 * 0.25)
        // Example: a medianGap of 0.01 gives a blur of 0.06, and 0.02 or more reaches the 0.12
        // cap.
        val motionBlur = minOf(0.12, medianGap.coerceAtLeast(0.0) / 0.02 * 0.12)
        val nextVelocity = MutableList(21) { V3.ZERO }
        val out = raw.indices.map { i ->
            if (!measured[i]) raw[i] else {
                val predicted = old[i] + velocity[i] * dt
                val jointInnovation = raw[i] - predicted
                // Example: confidence 1 with no trust or blur gives 0.34 + 0.62 = 0.96.
                val gain = (0.34 + 0.62 * confidence[i].coerceIn(0.0, 1.0) + innovationTrust - motionBlur).coerceIn(0.24, 0.98)
                val rate = velocity[i] + jointInnovation * (0.12 * gain / 0.62 / dt)
                // Caps each joint speed at norm 2, the same limit that constrain applies.
                nextVelocity[i] = rate * minOf(1.0, 2.0 / rate.norm().coerceAtLeast(1e-9))
                val estimate = predicted + jointInnovation * gain
                val correction = estimate - raw[i]
                raw[i] + correction * minOf(1.0, 0.005 / correction.norm().coerceAtLeast(1e-9))
            }
        }
        previous = out; velocity = nextVelocity; last = ns
        return out
    }
}
