/*
 * Loads the bundled slam/oto_011.json through Robolectric's assets and checks SlamCalibration: the
 * parsed baseline and camera-IMU offset, the five files write creates, and the bias vectors it
 * puts into the estimator template. It also checks that a wrong device name, a baseline in
 * millimetres, a template that fails the check and an existing directory are all refused.
 */
package com.dorvolin.usbrawpoc.slam

import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SlamCalibrationTest {
    private val json = RuntimeEnvironment.getApplication().assets.open("slam/oto_011.json").bufferedReader().use { it.readText() }
    /**
     * Both bias keys start as zero vectors; write replaces them with the calibration's values.
     */
    private val template = "estimator: test\ninit_dyn_bias_g: [0, 0, 0]\ninit_dyn_bias_a: [0, 0, 0]\n"

    @Test
    fun writesTheEstimatorConfigOnce() {
        val calibration = SlamCalibration(json, "OTO_011")
        assertEquals(0.064, calibration.baselineM, 1e-9)
        // 1,250,000 ns is 0.00125 s, the timeshift_cam_imu that cameras.yaml holds.
        assertEquals(1_250_000L, calibration.cameraImuOffsetNs)
        // Only the parent temp directory exists, so write has to create config itself.
        val directory = File(Files.createTempDirectory("slam").toFile(), "config")
        calibration.write(directory, template)
        assertEquals(listOf("rectification.yaml", "cameras.yaml", "imu.yaml", "estimator.yaml", "input.json").sorted(), directory.list()!!.sorted())
        val estimator = File(directory, "estimator.yaml").readText()
        assertTrue(estimator.contains("init_dyn_bias_g: [0.0012, -8.0E-4, 4.0E-4]"))
        assertTrue(estimator.contains("init_dyn_bias_a: [0.021, -0.013, 0.034]"))
        assertEquals(calibration.sha256, JSONObject(File(directory, "input.json").readText()).getString("calibration_sha256"))
        assertTrue(File(directory, "cameras.yaml").readText().contains("timeshift_cam_imu: 0.00125"))
        // An existing directory is never written over.
        assertThrows(IllegalArgumentException::class.java) { calibration.write(directory, template) }
    }

    @Test
    fun refusesWrongDevicesUnitsAndTemplates() {
        assertThrows(IllegalArgumentException::class.java) { SlamCalibration(json, "OTO_012") }
        // A baseline in millimetres is caught.
        val millimetres = json.replace("\"t\":[0.0,0.032,0.0]", "\"t\":[0.0,32.0,0.0]")
        assertThrows(IllegalArgumentException::class.java) { SlamCalibration(millimetres, "OTO_011") }
        val calibration = SlamCalibration(json, "OTO_011")
        val directory = File(Files.createTempDirectory("slam").toFile(), "config")
        assertThrows(IllegalArgumentException::class.java) { calibration.write(directory, "init_dyn_bias_g: [0]\n") }
        // The refused template leaves no directory behind.
        assertFalse(directory.exists())
    }
}
