package com.dorvolin.usbrawpoc.hand

/** A 2D point in pixels. */
data class P2(val x: Double, val y: Double)
