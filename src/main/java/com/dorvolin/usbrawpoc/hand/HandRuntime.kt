package com.dorvolin.usbrawpoc.hand

import com.dorvolin.usbrawpoc.slam.SlamRuntime

/**
 * Process-wide hand tracking state: the shared tracker and the currently active session.
 */
object HandRuntime {
    internal val tracking = HandTracking()

    @Volatile
    var session: HandSession? = null


    /**
     * Reads the volatile session once, so the identity check and stopped() act on the same
     * session.
     */
    fun stop(reason: String) {
        val active = session
        val runtime = SlamRuntime.capture
        // Detach the session from the capture only if it is still the registered camera input.
        if (runtime != null && active != null && runtime.cameraInput === active) {
            runtime.cameraInput = null
        }
        active?.stopped(reason)
    }
}
