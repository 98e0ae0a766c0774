/*
 * Tracks the active session. stop clears the capture's SLAM input only if it still points at this
 * session's SLAM, and then stops the session.
 */
package com.dorvolin.usbrawpoc.hand

import com.dorvolin.usbrawpoc.capture.UsbRawCaptureEngine
import com.dorvolin.usbrawpoc.slam.SlamRuntime

/** 主动会话注册表；停止时只注销本会话注册的 SLAM 输入。 */
object SpatialRuntime {
    @Volatile var session: SpatialSession? = null

    fun stop(reason: String) {
        val active = session ?: return
        val capture: UsbRawCaptureEngine? = SlamRuntime.capture
        if (capture?.slamInput === active.slam) capture?.slamInput = null
        active.stop(reason)
    }
}
