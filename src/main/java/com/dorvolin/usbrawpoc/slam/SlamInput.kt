package com.dorvolin.usbrawpoc.slam

import com.dorvolin.usbrawpoc.parser.LatticeImuSample

/**
 * What a running capture feeds to a consumer as it arrives: each camera's H.264 units (camera 0
 * is "r", 1 is "l"), stamped with the device time and the receive time, and the IMU samples.
 */
interface SlamInput {
    fun onCameraUnit(camera: Int, payload: ByteArray, width: Int, height: Int, sensorNs: Long, received: Long)

    fun onImu(samples: List<LatticeImuSample>) = Unit
}
