/*
 * Writes channel messages 4 to 10 into an HDF5 file, with one group per channel path. Each group
 * holds a payload dataset and one integer dataset per scalar column. Groups are created lazily on
 * their first message and remembered in groups. The root attributes start with complete set to
 * "false". Close switches it to "true" only if no append failed, and after any failure every later
 * append throws.
 */
package com.dorvolin.usbrawpoc.hdf5

import java.io.Closeable
import java.io.File

class Hdf5MessageWriter(file: File) : Closeable {
    private val h5 = Hdf5File(file, true)
    private val groups = HashSet<String>()
    /**
     * Once set, this is never reset.
     */
    private var failed = false

    /**
     * The constructor's caller gets no object to close when this throws, so the handle is closed
     * here before rethrowing.
     */
    init {
        try {
            h5.attr("/", "schema", Hdf5File.SCHEMA)
            h5.attr("/", "writer", "oto_app")
            h5.attr("/", "complete", "false")
        } catch (failure: Throwable) {
            runCatching { h5.close() }
            throw failure
        }
    }
    /**
     * This runs only the first time a path is seen, so later attrs or columns for that path are
     * ignored. The IMU payload is created with width 7 to match the seven doubles per sample.
     * Every column dataset uses type 0.
     */
    private fun group(
        path: String,
        payload: String,
        attrs: Map<String, String>,
        columns: Set<String>,
        imu: Boolean = false,
    ) {
        if (!groups.add(path)) return
        h5.attr(path, "time_unit", "device_nanoseconds")
        h5.attr(path, "sys_time_unit", "ns_since_unix_epoch")
        attrs.forEach { h5.attr(path, it.key, it.value) }
        h5.create(
            "$path/$payload",
            if (imu) 1 else 2,
            if (imu) 7 else 1,
        )
        for (column in columns) h5.create("$path/$column", 0)
    }

    fun append(channel: Int, data: ByteArray) {
        // Unknown channels are dropped before the failed check, so they never throw, even after a
        // failure.
        if (channel !in 4..10) return
        check(!failed) { "HDF5 recording previously failed" }
        try {
            appendMessage(channel, data)
        } catch (failure: Throwable) {
            failed = true
            throw failure
        }
    }

    private fun appendMessage(channel: Int, data: ByteArray) {
        val message = Wire(data)
        val metadata = Wire(message.bytes(1))
        // Wall clock in nanoseconds since the Unix epoch.
        val received = System.currentTimeMillis() * 1_000_000L
        // Insertion order here sets the order in which columns are created and appended.
        val scalars = linkedMapOf<String, Long>(
            "time" to metadata.number(1),
            "sensor_time" to metadata.number(2),
            "sys_time" to received,
            "frame_sequence" to metadata.number(4),
        )
        val payloadPath: String
        val payloadName: String
        val payload: ByteArray
        val attrs: Map<String, String>
        if (channel == 6) {
            val samples = message.messages(2).map(::Wire)
            // A message with no samples writes nothing, not even its group.
            if (samples.isEmpty()) return
            payloadPath = "/observe/imu"
            attrs = mapOf(
                "columns" to "ax,ay,az,gx,gy,gz,temperature",
                "units" to "m/s^2,m/s^2,m/s^2,rad/s,rad/s,rad/s,degC",
            )

            group(payloadPath, "data", attrs, scalars.keys, imu = true)
            // Each sample adds seven doubles, taken from fields 7, 8, 9, then 4, 5, 6, then 10, in
            // the order of the columns attribute. N samples give 7N doubles, appended as N rows.
            val values = samples.flatMap {
                listOf(7, 8, 9, 4, 5, 6, 10).map(it::double)
            }

            h5.append("$payloadPath/data", Hdf5File.doubles(values.toDoubleArray()), samples.size)
            // Per-sample values are written here instead of the message-level scalars.
            // frame_sequence comes from sample field 3, while the metadata uses field 4.
            for ((name,
                    field) in mapOf(
                    "time" to 1,
                    "sensor_time" to 2,
                    "frame_sequence" to 3,
                )
            ) {
                h5.append(
                    "$payloadPath/$name",
                    Hdf5File.integers(LongArray(samples.size) { samples[it].number(field) }),
                    samples.size,
                )
            }
            // All samples of one message share a single sys_time.
            h5.append(
                "$payloadPath/sys_time",
                Hdf5File.integers(LongArray(samples.size) { received }),
                samples.size,
            )
            // The IMU path skips the len column and the single-row appends below.
            return
        } else {
            val content = Wire(message.bytes(2))
            attrs = when (channel) {
                7 -> {
                    payloadPath = "/observe/audio"
                    payloadName = "pcm"
                    payload = message.bytes(3)
                    // Content fields 1 to 4 fill these keys in order.
                    listOf(
                        "sample_rate",
                        "channels",
                        "bits_per_sample",
                        "encoding",
                    ).forEachIndexed { index, key ->
                        scalars[key] = content.number(index + 1)
                    }
                    scalars["sample_count"] = message.number(4)
                    emptyMap()
                }

                else -> {
                    // Channel 10 reaches this else branch.
                    payloadPath = when (channel) {
                        4 -> "/observe/vision/head/stereo/righteye"
                        5 -> "/observe/vision/head/stereo/lefteye"
                        8 -> "/observe/eye_tracking/eye/stereo/lefteye"
                        9 -> "/observe/eye_tracking/eye/stereo/righteye"
                        else -> "/observe/lidar"
                    }
                    payloadName = if (channel == 10) "raw" else "rgb"
                    payload = message.bytes(4)
                    val profile = String(content.bytes(10), Charsets.UTF_8)
                    if (channel == 10) {
                        mapOf(
                            "encoding" to "oto_app_encoded_lidar_v1",
                            "codec_profile" to profile,
                        )
                    } else {
                        mapOf(
                            "encoding" to "h264_annex_b_access_unit",
                            "pixel_format" to if (channel in 8..9) "gray8" else "yuv420p",
                        )
                    }.also {
                        scalars["width"] = content.number(3)
                        scalars["height"] = content.number(4)
                        scalars["key_frame"] = content.number(9)
                        if (channel in 8..9) {
                            // This takes the text after the first marker. "smooth_white=200" gives
                            // 200, and a missing marker gives 0. Anything after the digits makes
                            // toLong throw, which marks the writer failed.
                            scalars["display_white"] = profile.substringAfter("smooth_white=", "0").toLong()
                        }
                    }
                }
            }
        }

        scalars["len"] = payload.size.toLong()
        group(payloadPath, payloadName, attrs, scalars.keys)
        // codec_profile is stored only when the group is created, so reading it back catches a
        // later message with a different profile. The first message compares against itself.
        if (channel == 10 && h5.attr(payloadPath, "codec_profile") != attrs["codec_profile"]) {
            throw IllegalArgumentException("LiDAR encoding changed within HDF5 session")
        }
        // One payload row and one row per scalar column are appended, so all datasets in a group
        // advance together.
        h5.append("$payloadPath/$payloadName", payload)
        scalars.forEach {
            h5.append("$payloadPath/${it.key}", Hdf5File.integers(longArrayOf(it.value)))
        }
    }

    override fun close() {
        try {
            // After a failure, complete stays "false", and the finally block still closes the
            // file.
            if (!failed) h5.attr("/", "complete", "true")
        } finally {
            h5.close()
        }
    }
}
