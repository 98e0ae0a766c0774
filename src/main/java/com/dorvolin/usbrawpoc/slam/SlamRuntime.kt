package com.dorvolin.usbrawpoc.slam

import android.util.Log
import com.dorvolin.usbrawpoc.capture.UsbRawCaptureEngine

/** Process-wide SLAM state: the running capture and the active session. */
object SlamRuntime {
    @Volatile var capture: UsbRawCaptureEngine? = null

    @Volatile var session: SlamSession? = null

    val log: (String) -> Unit = { runCatching { Log.i("OtoSlam", it) } }

    /** Detaches the session from the capture only if it is still the registered SLAM input. */
    fun stop(reason: String) {
        val active = session ?: return
        val running = capture
        if (running != null && running.slamInput === active) running.slamInput = null
        active.stopped(reason)
    }
}
