package com.dorvolin.usbrawpoc.slam

/**
 * Rigid corrections the map applies to earlier poses after it changes. Correction i holds from
 * startNs[i] until the next one starts, as a row-major rotation and a translation (12 floats);
 * times before the first correction take the first.
 */
class SlamTrailCorrections(private val startNs: LongArray, private val transforms: Array<FloatArray>) {
    init {
        require(startNs.size == transforms.size && transforms.all { it.size == 12 })
        require((1 until startNs.size).all { startNs[it] > startNs[it - 1] })
    }

    fun transform(ns: Long, x: Float, y: Float, z: Float, out: FloatArray) {
        if (startNs.isEmpty()) {
            out[0] = x; out[1] = y; out[2] = z
            return
        }
        var index = 0
        while (index + 1 < startNs.size && startNs[index + 1] <= ns) index++
        val m = transforms[index]
        out[0] = m[0] * x + m[1] * y + m[2] * z + m[9]
        out[1] = m[3] * x + m[4] * y + m[5] * z + m[10]
        out[2] = m[6] * x + m[7] * y + m[8] * z + m[11]
    }

    companion object {
        val IDENTITY = SlamTrailCorrections(LongArray(0), emptyArray())
    }
}
