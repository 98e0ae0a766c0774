package com.dorvolin.usbrawpoc.hand

/** 单点三角化细节。 */
data class Triangulated(val point: V3, val gap: Double, val depth0: Double, val depth1: Double)
