package com.dorvolin.usbrawpoc.hand

import java.util.ArrayDeque

/**
 * Keeps a confirmed bone-length template. A bone moves only after 8 accepted samples in a row
 * that agree with each other within 3% and all lie more than 2% away from the template; it then
 * takes their median. Samples pass the same gates as InitialHandBones.
 */
class AdaptiveBones {
    private val evidence = Array(20) { ArrayDeque<Double>() }
    private var last = 0L

    fun resetEvidence() {
        evidence.forEach { it.clear() }
        last = 0L
    }

    fun update(template: DoubleArray, lengths: DoubleArray, weights: DoubleArray, ns: Long, accepted: Boolean): DoubleArray {
        val next = template.copyOf()
        if (!accepted || ns <= last) return next
        last = ns
        for (bone in 0 until 20) {
            val length = lengths[bone]
            val samples = evidence[bone]
            // A weak or implausible sample, or one that agrees with the template, breaks the run.
            if (!(weights[bone] >= 0.75) || !length.isFinite() || length !in 0.005..0.12 ||
                kotlin.math.abs(length / template[bone] - 1.0) <= 0.02) {
                samples.clear()
                continue
            }
            samples.addLast(length)
            if (samples.size > 8) samples.removeFirst()
            if (samples.size < 8) continue
            val sorted = samples.sorted()
            if (sorted.last() / sorted.first() - 1.0 <= 0.03) {
                next[bone] = quantile(sorted.toDoubleArray(), 0.5)
                samples.clear()
            }
        }
        return next
    }
}
