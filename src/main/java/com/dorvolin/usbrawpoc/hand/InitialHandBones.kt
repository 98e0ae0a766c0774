/*
 * Keeps a sliding window of up to 30 accepted bone-length samples and recomputes the per-bone 0.5
 * quantile after each sample. The result is reported only once 8 samples exist.
 */
package com.dorvolin.usbrawpoc.hand

import java.util.ArrayDeque

/** 最近 30 个样本的每骨长度中位数。 */
class InitialHandBones {
    private val samples = ArrayDeque<DoubleArray>()
    var target: DoubleArray? = null; private set
    val count: Int get() = samples.size
    val readyCount: Int get() = if (count >= 8) 20 else 0
    private var last = 0L

    fun reset() { samples.clear(); last = 0L; target = null }

    fun update(lengths: DoubleArray, weight: DoubleArray, eligible: Boolean, ns: Long): DoubleArray? {
        // A sample is skipped if its time does not move forward, eligible is false, any weight is
        // below 0.75, or any length falls outside 0.005..0.12.
        if (ns > last && eligible && weight.none { it.isInfinite() || it.isNaN() || it < 0.75 } &&
            lengths.none { it.isInfinite() || it.isNaN() || it !in 0.005..0.12 }) {
            last = ns
            if (samples.size == 30) samples.removeFirst()
            samples.addLast(lengths.copyOf())
            target = DoubleArray(20) { bone -> quantile(samples.map { it[bone] }.toDoubleArray(), 0.5) }
        }
        return if (count >= 8) target?.copyOf() else null
    }
}
