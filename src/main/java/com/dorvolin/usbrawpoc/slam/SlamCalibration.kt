/*
 * Parses a compact JSON calibration for a left/right camera pair and an IMU, checks it against the
 * expected device and one fixed unit and frame convention, and derives a shared virtual stereo
 * frame. Every derived value is computed once in init; files() then turns it into rectification,
 * camera, IMU, estimator and summary texts, and write() saves them. All per-camera lists share one
 * index order: 0 is the "l" entry (cam1) and 1 is the "r" entry (cam0), so rotations, translations
 * and rawSizes line up with cameras.
 */
package com.dorvolin.usbrawpoc.slam

import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

internal class SlamCalibration(compact: String, expectedDevice: String) {
    private val source = JSONObject(compact)
    val device: String
    /**
     * Lowercase hex SHA-256 of the UTF-8 bytes of the raw input string, so it is always 64
     * characters and identifies the exact text that was parsed.
     */
    val sha256 = MessageDigest.getInstance("SHA-256").digest(compact.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
    private val cameras: List<JSONObject>
    val rawSizes: List<Pair<Int, Int>>
    private val rotations: List<DoubleArray>
    private val translations: List<DoubleArray>
    val baselineM: Double
    private val virtualRotation: DoubleArray
    val rightOffsetResidualUs: Double
    val cameraImuOffsetNs: Long

    init {
        device = source.getString("dev")
        // A blank expected device is rejected even when dev is also blank.
        require(expectedDevice.isNotBlank() && device == expectedDevice) {
            "标定设备 $device 与当前设备 $expectedDevice 不匹配"
        }
        val unit = source.getJSONObject("unit")
        // Only version 1 is accepted, with imu0 as the body frame, that exact transform formula,
        // and exactly three unit keys.
        require(source.getInt("v") == 1 && source.getString("body") == "imu0" &&
            source.getString("form") == "X_s = R(q)*X_body + t" && unit.length() == 3 &&
            unit.getString("t") == "m" && unit.getString("q") == "wxyz" &&
            unit.getString("td") == "us") { "不支持的标定单位或坐标约定（需要 m / wxyz / us / imu0）" }
        cameras = listOf("l", "r").map { source.getJSONObject("rgb").getJSONObject(it) }
        // 物理左右由明确设备语义区分：l=cam1, r=cam0。
        cameras.forEachIndexed { index, camera ->
            require(camera.getString("id") == if (index == 0) "cam1" else "cam0") { "物理左右相机顺序不符" }
            require(camera.getString("model") == "KB4") { "需要 KB4 标定" }
            // K is read as fx, fy, cx, cy (see files()), so only the first two values must be
            // positive; D and td_us are checked here only for length and finiteness.
            vector(camera, "K", 4).take(2).forEach { require(it > 0.0) { "焦距必须为正" } }
            vector(camera, "D", 4)
            finite(camera, "td_us")
        }
        rawSizes = cameras.map {
            val wh = vector(it, "wh", 2)
            // Each size must be a whole number from 1 to 8192, so 1280.0 passes and 1280.5 fails.
            require(wh.all { value -> value >= 1.0 && value <= 8192.0 && value == value.toInt().toDouble() }) {
                "无效相机分辨率"
            }
            wh[0].toInt() to wh[1].toInt()
        }
        rotations = cameras.map { rotation(vector(it, "q", 4)) }
        translations = cameras.map { vector(it, "t", 3) }
        // Since X_s = R·X_body + t, a camera's centre in the body frame is -Rᵀ·t.
        val centresInBody = rotations.indices.map { index ->
            mv(transpose(rotations[index]), translations[index]).map { -it }.toDoubleArray()
        }
        // The baseline runs from the left centre to the right centre; for example, (0.06, 0, 0)
        // gives 0.06 m, which lies inside the 1 cm to 1 m window.
        val baseline = DoubleArray(3) { centresInBody[1][it] - centresInBody[0][it] }
        baselineM = norm(baseline)
        require(baselineM > 0.01 && baselineM < 1.0) { "双目基线不合理，请检查标定单位" }
        val virtualX = DoubleArray(3) { baseline[it] / baselineM }
        // Row 3 of each rotation is that camera's optical axis in body coordinates, and summing
        // the two axes averages their direction.
        val opticalAxisSum = DoubleArray(3) { rotations[0][it + 6] + rotations[1][it + 6] }
        val dot = dot(virtualX, opticalAxisSum)
        // Removes the part of the summed axis along X, so Z is perpendicular to the baseline; with
        // X (1,0,0) and a sum of (0,0,2), Z becomes (0,0,1) after normalising.
        val virtualZ = DoubleArray(3) { opticalAxisSum[it] - virtualX[it] * dot }
        val zNorm = norm(virtualZ)
        require(zNorm > 1e-6) { "虚拟双目坐标轴退化" }
        for (i in virtualZ.indices) virtualZ[i] /= zNorm
        // 新轴 Y 固定等于 Z x X，避免两个估计方向平均后失去正交。
        virtualRotation = virtualX + cross(virtualZ, virtualX) + virtualZ
        val tdLeft = finite(cameras[0], "td_us")
        val tdRight = finite(cameras[1], "td_us")
        rightOffsetResidualUs = tdRight - tdLeft
        require(kotlin.math.abs(rightOffsetResidualUs) <= 500.0) { "左右目时间偏移差超过 0.5 ms" }
        // 左相机到 IMU 采用设备左相机真实时延；双目对齐只用右目相对左目残差校核。
        val offset = tdLeft * 1_000.0
        require(kotlin.math.abs(offset) < Long.MAX_VALUE.toDouble()) { "时间偏移溢出" }
        cameraImuOffsetNs = offset.toLong()
        val imu = source.getJSONObject("imu")
        // Both noise densities, both random walks and the rate must be finite and strictly
        // positive; the bias vectors are only checked for shape.
        listOf("ng", "na", "gw", "aw", "hz").forEach { require(finite(imu, it) > 0.0) { "无效 IMU 噪声或频率" } }
        vector(imu, "bg", 3)
        vector(imu, "ba", 3)
    }

    fun files(template: String): Map<String, String> {
        val rect = StringBuilder("%YAML:1.0\n---\n")
        val cam = StringBuilder("%YAML:1.0\n---\n")
        cameras.forEachIndexed { index, camera ->
            val k = vector(camera, "K", 4)
            // Multiplying the virtual rotation by the transpose of the camera rotation maps this
            // camera's frame into the shared virtual frame.
            val rectifiedRotation = mm(virtualRotation, transpose(rotations[index]))
            rect.append(matrix("K$index", 3, 3, doubleArrayOf(k[0], 0.0, k[2], 0.0, k[1], k[3], 0.0, 0.0, 1.0)))
            rect.append(matrix("D$index", 4, 1, vector(camera, "D", 4)))
            rect.append(matrix("R$index", 3, 3, rectifiedRotation))
            rect.append("raw_width$index: ${rawSizes[index].first}\nraw_height$index: ${rawSizes[index].second}\n")
            val virtualInRaw = transpose(virtualRotation)
            val cameraInVirtual = mv(rectifiedRotation, translations[index])
            // This reduces to -Rᵢᵀ·tᵢ, which is the camera centre in the body frame computed in
            // init.
            val rawInVirtual = mv(virtualInRaw, cameraInVirtual).map { -it }
            cam.append("cam$index:\n  T_imu_cam:\n")
            // Each row is a row of the virtual-to-body rotation followed by one component of that
            // centre, giving a 3×4 block closed by the constant last row.
            for (row in 0..2) cam.append("    - [${(virtualInRaw.slice(row * 3..row * 3 + 2) + rawInVirtual[row]).joinToString(", ")}]\n")
            // 1 - index lists the other camera: 1 for cam0 and 0 for cam1.
            cam.append("    - [0., 0., 0., 1.]\n  cam_overlaps: [${1 - index}]\n")
            cam.append("  camera_model: pinhole\n  distortion_model: radtan\n")
            cam.append("  distortion_coeffs: [0., 0., 0., 0.]\n")
            cam.append("  intrinsics: [260., 260., 319.5, 267.5]\n")
            cam.append("  resolution: [640, 536]\n")
            cam.append("  timeshift_cam_imu: ${finite(cameras[0], "td_us") * 1e-6}\n")
            cam.append("  rostopic: /cam$index/image_raw\n")
        }
        rect.append(matrix("Knew", 3, 3, doubleArrayOf(260.0, 0.0, 319.5, 0.0, 260.0, 267.5, 0.0, 0.0, 1.0)))
        rect.append("width: 640\nheight: 536\n")
        val imu = source.getJSONObject("imu")
        val imuConfig = mapOf(
            "T_i_b" to "[[1,0,0,0],[0,1,0,0],[0,0,1,0],[0,0,0,1]]", "accelerometer_noise_density" to finite(imu, "na"),
            "accelerometer_random_walk" to finite(imu, "aw"), "gyroscope_noise_density" to finite(imu, "ng"),
            "gyroscope_random_walk" to finite(imu, "gw"), "update_rate" to finite(imu, "hz"),
            "rostopic" to "/imu0", "time_offset" to 0.0, "model" to "kalibr",
            "Tw" to IDENTITY, "Ta" to IDENTITY, "R_IMUtoGYRO" to IDENTITY, "R_IMUtoACC" to IDENTITY,
            "Tg" to "[[0.,0.,0.],[0.,0.,0.],[0.,0.,0.]]",
        )
        var estimator = template
        mapOf("init_dyn_bias_g" to vector(imu, "bg", 3), "init_dyn_bias_a" to vector(imu, "ba", 3))
            .forEach { (key, value) ->
                val pattern = Regex("^$key:.*$", RegexOption.MULTILINE)
                // A template where the key is missing or repeated is rejected instead of being
                // edited partly.
                require(pattern.findAll(estimator).count() == 1) { "不兼容的估计器模板: $key" }
                estimator = pattern.replace(estimator, "$key: [${value.joinToString(", ")}]")
            }
        // linkedMapOf keeps the insertion order, so the files are written in this order.
        return linkedMapOf(
            "rectification.yaml" to rect.toString(),
            "cameras.yaml" to cam.toString(),
            "imu.yaml" to "%YAML:1.0\n---\nimu0:\n" + imuConfig.entries.joinToString("") { "  ${it.key}: ${it.value}\n" },
            "estimator.yaml" to estimator,
            "input.json" to JSONObject()
                .put("device", device).put("calibration_sha256", sha256)
                .put("baseline_m", baselineM).put("cam_imu_offset_ns", cameraImuOffsetNs)
                .put("right_offset_residual_us", rightOffsetResidualUs).toString(2),
        )
    }

    fun write(directory: File, template: String) {
        // Building the contents first means a template mismatch throws before any directory is
        // created.
        val files = files(template)
        // Fails if the directory already exists, so an existing configuration is never
        // overwritten.
        require(!directory.exists() && directory.mkdirs()) { "SLAM 配置目录已存在或无法创建" }
        files.forEach { (name, content) -> File(directory, name).writeText(content) }
    }

    private companion object {
        const val IDENTITY = "[[1.,0.,0.],[0.,1.,0.],[0.,0.,1.]]"

        fun finite(obj: JSONObject, key: String): Double {
            val value = obj.getDouble(key)
            // getDouble can return NaN or infinity for some inputs, so the check is done here on
            // top of parsing.
            require(!value.isInfinite() && !value.isNaN()) { "非有限标定值: $key" }
            return value
        }

        fun vector(obj: JSONObject, key: String, size: Int): DoubleArray {
            val array: JSONArray = obj.getJSONArray(key)
            require(array.length() == size) { "标定向量维度错误: $key" }
            return DoubleArray(size) { index ->
                val value = array.getDouble(index)
                require(!value.isInfinite() && !value.isNaN()) { "非有限标定值: $key" }
                value
            }
        }

        fun dot(a: DoubleArray, b: DoubleArray): Double =
            a.indices.sumOf { a[it] * b[it] }

        fun norm(a: DoubleArray): Double = kotlin.math.sqrt(dot(a, a))

        fun cross(a: DoubleArray, b: DoubleArray) = doubleArrayOf(
            a[1] * b[2] - a[2] * b[1],
            a[2] * b[0] - b[2] * a[0],
            a[0] * b[1] - a[1] * b[0],
        )

        fun transpose(a: DoubleArray) =
            DoubleArray(9) { index -> a[(index % 3) * 3 + index / 3] }

        fun mv(a: DoubleArray, b: DoubleArray) =
            DoubleArray(3) { r -> (0..2).sumOf { c -> a[r * 3 + c] * b[c] } }

        fun mm(a: DoubleArray, b: DoubleArray) =
            DoubleArray(9) { index ->
                val r = index / 3; val c = index % 3
                (0..2).sumOf { a[r * 3 + it] * b[it * 3 + c] }
            }

        fun rotation(q: DoubleArray): DoubleArray {
            val norm = norm(q)
            // Allows a small drift in length, then divides by the norm so the matrix is built from
            // an exact unit quaternion.
            require(kotlin.math.abs(norm - 1.0) <= 1e-4) { "标定四元数未归一化" }
            val w = q[0] / norm; val x = q[1] / norm; val y = q[2] / norm; val z = q[3] / norm
            // The standard row-major rotation matrix for a unit quaternion in w, x, y, z order.
            return doubleArrayOf(
                1 - 2 * (y * y + z * z), 2 * (x * y - z * w), 2 * (x * z + y * w),
                2 * (x * y + z * w), 1 - 2 * (x * x + z * z), 2 * (y * z - x * w),
                2 * (x * z - y * w), 2 * (y * z + x * w), 1 - 2 * (x * x + y * y),
            )
        }

        fun matrix(name: String, rows: Int, cols: Int, values: DoubleArray) =
            "$name: !!opencv-matrix\n   rows: $rows\n   cols: $cols\n   dt: d\n" +
                "   data: [${values.joinToString(", ")}]\n"
    }
}
