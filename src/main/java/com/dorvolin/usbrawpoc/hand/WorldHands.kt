/*
 * Holds one snapshot of hand poses with camera vectors, timestamps, quality and generation.
 */
package com.dorvolin.usbrawpoc.hand

data class WorldHands(val ns: Long, val received: Long, val poses: List<HandPose>, val camera: V3, val right: V3, val forward: V3, val quality: String, val generation: Long)
