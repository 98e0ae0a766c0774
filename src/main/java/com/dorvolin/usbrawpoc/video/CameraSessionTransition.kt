package com.dorvolin.usbrawpoc.video

/** Serialises starting and stopping of the sessions that read the cameras. */
object CameraSessionTransition {
    val lock = Any()
}
