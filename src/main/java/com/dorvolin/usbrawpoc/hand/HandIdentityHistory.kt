/*
 * Stores a track's last joints and velocity; predicted extrapolates linearly, clamping elapsed
 * seconds (ns / 1e9) to 0–0.2.
 */
package com.dorvolin.usbrawpoc.hand

data class HandIdentityHistory(
    val joints: Points,
    val velocity: Points,
    val ns: Long,
    val confirmed: Boolean,
    val template: DoubleArray?,
) {
    fun predicted(now: Long): Points {
        val dt = ((now - ns).toDouble() / 1e9).coerceIn(0.0, .2)
        return joints.indices.map { joints[it] + velocity[it] * dt }
    }
}
