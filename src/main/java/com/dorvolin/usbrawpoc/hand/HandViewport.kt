/*
 * Holds an orbit view (yaw, pitch, zoom, pan) and projects 3D points to screen pixels. Without a
 * world anchor, points are read in a fixed camera-relative frame. anchorWorld fixes a horizontal
 * world frame from the first WorldHands seen, until clearWorldAnchor is called. rotate, navigate
 * and reset change the view state, and updateRotation refreshes the cached sines and cosines that
 * project reads.
 */
package com.dorvolin.usbrawpoc.hand

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

internal class HandViewport {
    var yaw = 0.0
        private set

    /**
     * At the default pitch π/2 the screen y depends only on the rotated depth h, not on vy.
     */
    var pitch = PI / 2.0
        private set

    var zoom = 1.0
        private set
    var panX = 0.0
        private set

    var panY = 0.0
        private set
    var worldOrigin: V3? = null
        private set
    private var worldRight = V3(1.0, 0.0, 0.0)
    private var worldForward = V3(0.0, 1.0, 0.0)
    /**
     * Cached trig values of yaw and pitch. Any change to yaw or pitch must be followed by
     * updateRotation, or project uses stale angles.
     */
    private var cy = cos(yaw)
    private var sy = sin(yaw)
    private var cp = cos(pitch)
    private var sp = sin(pitch)

    fun anchorWorld(frame: WorldHands) {
        if (worldOrigin != null) return
        // Right is flattened into the horizontal plane. If it is shorter than 0.1 there, the x
        // axis is used instead.
        var right = V3(frame.right.x, frame.right.y, 0.0)
        right =
            if (right.norm() > 0.1) {
                right.unit()
            } else {
                V3(1.0, 0.0, 0.0)
            }
        worldRight = right
        // Forward is horizontal and perpendicular to right. For right (1,0,0), z × right gives
        // (0,1,0).
        worldForward = V3(0.0, 0.0, 1.0).cross(right)
        // The origin sits 0.45 ahead of and 0.15 to the right of the camera position.
        worldOrigin = frame.camera.plus(worldForward * 0.45).plus(right * 0.15)
    }

    fun clearWorldAnchor() {
        worldOrigin = null
    }

    private fun updateRotation() {
        cy = cos(yaw)
        sy = sin(yaw)
        cp = cos(pitch)
        sp = sin(pitch)
    }

    fun reset() {
        yaw = 0.0
        pitch = PI / 2.0
        zoom = 1.0
        panX = 0.0
        panY = 0.0
        updateRotation()
    }

    /**
     * Orbits the view. Yaw wraps around a full turn; pitch is clamped at the poles.
     */
    fun rotate(
        dx: Double,
        dy: Double,
    ) {
        if (!dx.isFinite() || !dy.isFinite()) return
        // Kotlin's % keeps the sign of the dividend, so yaw stays inside (-2π, 2π) rather than [0,
        // 2π).
        yaw = (yaw + dx) % (2.0 * PI)
        pitch = (pitch + dy).coerceIn(-PI / 2.0, PI / 2.0)
        updateRotation()
    }

    /** Pans and zooms the view, both clamped. */
    fun navigate(
        dx: Double,
        dy: Double,
        factor: Double,
    ) {
        // Non-finite input or a non-positive zoom factor leaves the view unchanged.
        if (!dx.isFinite() || !dy.isFinite() || !factor.isFinite() || factor <= 0.0) return
        panX = (panX + dx).coerceIn(-2.0, 2.0)
        panY = (panY + dy).coerceIn(-2.0, 2.0)
        zoom = (zoom * factor).coerceIn(0.35, 5.0)
    }

    fun project(
        p: V3,
        width: Float,
        height: Float,
        out: FloatArray,
        offset: Int,
    ) {
        val rel = if (worldOrigin == null) V3.ZERO else p.minus(worldOrigin!!)
        // Display basis: the anchored world frame when present, otherwise a fixed camera-relative frame.
        val vx = if (worldOrigin == null) p.y - 0.15 else rel.dot(worldRight)
        val vy = if (worldOrigin == null) -p.x - 0.15 else -rel.z
        val vz = if (worldOrigin == null) p.z - 0.45 else rel.dot(worldForward)
        // Pixels per scene unit: 0.35 units span 45% of the width or 42% of the height, whichever
        // is smaller. A 1000x800 view gives min(450, 336)/0.35 = 960 at zoom 1.
        val unit = min(width * 0.45, height * 0.42) / 0.35 * zoom
        // h is the depth after the yaw rotation. Screen x uses the yaw-rotated horizontal, and
        // screen y blends vy and h by pitch.
        val h = -sy * vx + cy * vz
        out[offset] = (width * (0.5 + panX) + (cy * vx + sy * vz) * unit).toFloat()
        out[offset + 1] = (height * (0.5 + panY) + (cp * vy - sp * h) * unit).toFloat()
    }
}
