/*
 * Loads a per-device calibration profile for 18-slot frames from app assets, verifies it against a
 * SHA-256 digest and device name in companion JSON metadata, and turns each frame's two echoes per
 * cell into calibrated ranges, one chosen echo per cell and a reflectivity estimate. initialize
 * must succeed before process can use the stored profile. Until then, or after a failure, process
 * falls back to raw time-of-flight ranges and reports the failure text. With a profile, process
 * gates echoes by range and ROI, then runs removePredecessor, an isolation filter and
 * resolveAmbiguous in that order, each narrowing the shared valid and selected arrays.
 */
package com.dorvolin.usbrawpoc.parser

import android.content.Context
import android.util.Log
import com.dorvolin.usbrawpoc.parser.Feature18Frame.Companion.HEIGHT
import com.dorvolin.usbrawpoc.parser.Feature18Frame.Companion.METRES_PER_CODE
import com.dorvolin.usbrawpoc.parser.Feature18Frame.Companion.PIXELS
import com.dorvolin.usbrawpoc.parser.Feature18Frame.Companion.WIDTH
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

object Feature18Calibration {
    /**
     * Decoded contents of the binary asset; decodeProfile has checked every float for finiteness,
     * rays hold unit vectors at 3 × cell, and the per-cell arrays are indexed by cell, not by
     * echo.
     */
    data class Profile(
        val rays: FloatArray,                         // 240×180×3, unit direction
        val fppn: FloatArray,                         // 240×180
        val reflectivity: FloatArray,                 // 43200
        val distanceLut: FloatArray,                  // 4096, metre
        val energyLut: FloatArray,                    // 3001
        val roi: BooleanArray,                        // 43200, true = usable
        val txMetresPerC: Float,
        val initialTxC: Float
    )

    /**
     * Per-frame output; selectedEcho and reflectivity are indexed by cell, and directions is null
     * whenever no profile was applied.
     */
    data class Result(
        val summary: LidarPostProcessor.Result,
        val directions: FloatArray?,
        val selectedEcho: ByteArray,       // -1 none, 0 first, 1 second
        val reflectivity: FloatArray,      // NaN where unavailable
        val status: String,
        val thermalApplied: Boolean,
    )

    private const val N = PIXELS
    /**
     * Set before loading is attempted, so a failed load is not retried on later calls.
     */
    @Volatile private var loaded = false
    @Volatile private var profile: Profile? = null
    /**
     * Stays empty until a profile passes verification; process compares each frame's recorded
     * calibration hash against it.
     */
    @Volatile var profileHash: String = ""
        private set
    /**
     * Text used in the status of raw-only results; initialize replaces it with the exception
     * message if loading fails.
     */
    @Volatile private var failure = "18-slot calibration not loaded"

    @Synchronized
    fun initialize(context: Context) {
        if (loaded) return
        loaded = true
        // Any exception here, including a failed require, leaves profile null and only updates
        // failure.
        runCatching {
            val metadata = context.assets.open("lidar/oto011_feature18.json")
                .bufferedReader().use { it.readText() }
                .let(::JSONObject)
            val data = context.assets.open("lidar/oto011_feature18.bin")
                .use { it.readBytes() }
            // Lowercase hex SHA-256 of the whole binary, which must equal the metadata's sha256
            // string exactly.
            val digest = MessageDigest.getInstance("SHA-256").digest(data)
                .joinToString("") { "%02x".format(it) }
            require(
                digest == metadata.getString("sha256") &&
                metadata.getString("device") == "OTO-011"
            )
            profile = decodeProfile(data)
            // The hash is published only after decoding succeeds, so profileHash and profile are
            // set together.
            profileHash = digest
            Log.i(
                "OtoLidar",
                "18-slot OTO-011 COGH profile=$digest; no smoothing; no matching slot-shape model"
            )
        }.getOrElse {
            failure = "18-slot calibration unavailable: ${it.message}"
            // Logging is wrapped so that an exception from it cannot escape initialize.
            runCatching { Log.e("OtoLidar", failure) }
        }
    }

    fun decodeProfile(bytes: ByteArray): Profile {
        // Size is checked first so the reads below cannot run past the buffer: a 32-byte header of
        // six ints and two floats, then 3N + N + N + 4096 + 3001 little-endian floats, then one
        // ROI byte per cell.
        require(bytes.size == 32 + 4 * (3 * N + N + N + 4_096 + 3_001) + N)
        val input = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // Six header ints must equal these constants in this order, two of them the frame WIDTH
        // and HEIGHT; the && chain reads them sequentially and stops at the first mismatch.
        require(
            input.int == 0x4338_3146 &&
            input.int == 1 &&
            input.int == WIDTH &&
            input.int == HEIGHT &&
            input.int == 250 &&
            input.int == 6000
        )
        val txSlope = input.float
        val txC = input.float
        // The thermal slope must be finite and the reference TX temperature must lie within -55 to
        // 150.
        require(
            txSlope.isFinite() &&
            txC in -55f..150f
        )
        val rays = input.floats(3 * N)
        val fppn = input.floats(N)
        val reflectivity = input.floats(N)
        val distance = input.floats(4_096)
        val energy = input.floats(3_001)
        // Each ROI byte must be 0 or 1; masking with 0xff makes a byte such as 0xFF read as 255
        // and fail the check rather than read as -1.
        val roi = BooleanArray(N) { (input.get().toInt() and 0xff).also { require(it <= 1) } == 1 }
        // Per-cell reflectivity is later used as a divisor, so it must be at least 1e-5; every
        // energy LUT entry must be positive.
        require(reflectivity.all { it >= 1e-5f } && energy.all { it > 0f })
        // Every ray must have squared length within 1e-4 of 1.
        repeat(N) {
            val base = 3 * it
            val norm = rays[base] * rays[base] + rays[base + 1] * rays[base + 1] +
                rays[base + 2] * rays[base + 2]
            require(abs(norm - 1f) < 1e-4f)
        }
        return Profile(rays, fppn, reflectivity, distance, energy, roi, txSlope, txC)
    }

    private fun ByteBuffer.floats(count: Int): FloatArray {
        // Reads count floats in sequence from the buffer's current position and rejects NaN or
        // infinity.
        return FloatArray(count) { float.also { require(it.isFinite()) } }
    }

    /**
     * Converts both echoes of every cell into ranges. When the profile matches the
     * recorded calibration it applies the distance LUT, FPPN, thermal term and ROI,
     * removes expansion echoes and isolated echoes, and picks one echo per cell.
     */
    fun process(frame: Feature18Frame, calibration: Profile? = profile): Result {
        val features = frame.features
        // A frame naming a different calibration hash is processed raw; while nothing is loaded
        // profileHash is empty, so any frame carrying a hash also goes raw.
        val activeProfile = if (
            frame.recordedCalibrationHash != null &&
            frame.recordedCalibrationHash != profileHash
        ) null else calibration
        val range = FloatArray(2 * N) { Float.NaN }
        val valid = BooleanArray(2 * N)
        val tx = frame.txTemperature
        // Example: txMetresPerC 0.001 with TX 45 against initialTxC 25 subtracts 0.02 m from every
        // echo; without a profile or a TX reading the term is zero.
        val thermal = if (activeProfile == null || tx == null)
            0f else activeProfile.txMetresPerC * (tx - activeProfile.initialTxC)
        // range and valid are indexed 2 × cell + echo; echoes with non-positive tof or cogh, or in
        // a cell with non-positive multishot, stay NaN and invalid.
        for (index in range.indices) {
            if (features.tof[index] <= 0 || features.cogh[index] <= 0 ||
                features.multishot[index / 2] <= 0) continue
            val base = features.tof[index] * METRES_PER_CODE
            // cogh indexes the 4096-entry distance LUT directly.
            val coghDepth = activeProfile?.distanceLut?.get(features.cogh[index].toInt()) ?: 0f
            val value = base - coghDepth - (activeProfile?.fppn?.get(index / 2) ?: 0f) - thermal
            range[index] = value
            // Raw mode checks only the 0.02–15 m window; with a profile, cogh must also be at
            // least 2 and the cell must be inside the ROI.
            valid[index] = value.isFinite() && value in 0.02f..15f &&
                (activeProfile == null || features.cogh[index] >= 2 && activeProfile.roi[index / 2])
        }
        // Cells with at least one echo passing the range and ROI gate, counted before any removal
        // filter.
        val postCrop = (0 until N).count { valid[2 * it] || valid[2 * it + 1] }
        // This copy is the fixed input of removePredecessor, which clears rejected echoes only in
        // valid, so its bins and front echoes do not shift as echoes are removed.
        val afterRoi = valid.copyOf()
        var expanded = 0
        var isolated = 0
        if (activeProfile != null) {
            expanded = removePredecessor(
                range, features.cogh, afterRoi, valid, activeProfile.rays
            )
            // Drop echoes with fewer than five neighbours at a matching range.
            val kept = BooleanArray(2 * N)
            // kept is filled from valid as it stands after removePredecessor and applied only
            // after the loop, so the result does not depend on visit order. A corner cell has
            // three neighbours and an edge cell five, so corner echoes are always dropped and edge
            // echoes need every neighbour to match.
            for (cell in 0 until N) for (echo in 0..1) {
                val index = 2 * cell + echo
                if (!valid[index]) continue
                val x = cell % WIDTH
                val y = cell / WIDTH
                var support = 0
                for (dy in -1..1) for (dx in -1..1) {
                    if (dx == 0 && dy == 0) continue
                    val nx = x + dx
                    val ny = y + dy
                    if (nx in 0 until WIDTH && ny in 0 until HEIGHT) {
                        val neighbour = 2 * (ny * WIDTH + nx)
                        if ((valid[neighbour] && close(range[index], range[neighbour])) ||
                            (valid[neighbour + 1] && close(range[index], range[neighbour + 1]))) support++
                    }
                }
                kept[index] = support >= 5
                // isolated counts echoes, not cells.
                if (!kept[index]) isolated++
            }
            for (index in kept.indices) valid[index] = valid[index] && kept[index]
        }
        // When both echoes are valid the one with higher cogh wins and a tie goes to the first;
        // resolveAmbiguous may later flip this choice.
        val selected = ByteArray(N) {
            val first = 2 * it
            when {
                !valid[first] && !valid[first + 1] -> -1
                !valid[first + 1] -> 0
                !valid[first] -> 1
                features.cogh[first + 1] > features.cogh[first] -> 1
                else -> 0
            }
        }
        if (activeProfile != null) {
            resolveAmbiguous(range, features.cogh, valid, selected, activeProfile.rays)
        }
        val radius = FloatArray(N) { Float.NaN }
        val reflectivity = FloatArray(N) { Float.NaN }
        var published = 0
        var second = 0
        // Only cells with a chosen echo are published, so postCrop - published is the number of
        // gated cells that lost every echo to the later filters.
        for (cell in selected.indices) {
            val echo = selected[cell].toInt()
            if (echo < 0) continue
            val index = 2 * cell + echo
            radius[cell] = range[index]
            published++
            if (echo == 1) second++
            if (activeProfile != null) {
                // Energy is clamped to the LUT span and linearly interpolated: 12.25 reads lut[12]
                // + 0.25 × (lut[13] − lut[12]); at 3000, high also stays 3000, so the lookup stays
                // in bounds.
                val energy = features.energy(index).coerceIn(0f, 3_000f)
                val low = energy.toInt()
                val high = min(3_000, low + 1)
                val normalized = activeProfile.energyLut[low] +
                    (activeProfile.energyLut[high] - activeProfile.energyLut[low]) *
                    (energy - low)
                // The interpolated value is scaled by range squared and divided by the cell's
                // calibrated reflectivity.
                reflectivity[cell] = normalized * range[index] * range[index] /
                    activeProfile.reflectivity[cell]
            }
        }
        val decision = if (activeProfile == null) {
            if (frame.recordedCalibrationHash != null &&
                frame.recordedCalibrationHash != profileHash
            ) "18 slot · recorded calibration differs · raw range only"
            else "$failure · raw range only"
        } else {
            "OTO-011 COGH · 18 slot · ${if (tx == null) "TX missing: no thermal correction" else "TX compensated"} · no slot model"
        }
        // thermalApplied is true only when a profile was used and the frame carried a TX
        // temperature.
        return Result(
            LidarPostProcessor.Result(
                radius, postCrop, postCrop - published, 0, expanded, 0,
                isolated, second, 40, null
            ),
            activeProfile?.rays, selected, reflectivity, decision, activeProfile != null && tx != null
        )
    }

    /**
     * Two ranges match within 4 cm or 1% of the smaller, whichever is larger: at 5 m the tolerance
     * is 5 cm, so 5.00 and 5.045 match; below 4 m it stays at 4 cm.
     */
    private fun close(a: Float, b: Float): Boolean {
        return abs(a - b) <= maxOf(0.04f, minOf(a, b) * 0.01f)
    }

    /**
     * Removes weak echoes that lie close in direction to a strong front echo at a similar range,
     * and returns how many it removed. valid is only read; admitted is the array it clears, and a
     * cleared echo is skipped afterwards, so it is counted once.
     */
    private fun removePredecessor(
        range: FloatArray,
        cogh: ShortArray,
        valid: BooleanArray,
        admitted: BooleanArray,
        rays: FloatArray
    ): Int {
        // Counting sort by 5 cm range bin: bin b = min(300, range / 0.05) is counted at b + 1, so
        // after the prefix sum offsets[b] is where bin b begins and offsets[b + 1] is where it
        // ends.
        val offsets = IntArray(15 * 20 + 2)
        for (index in range.indices) if (valid[index]) {
            offsets[min(300, (range[index] / 0.05f).toInt()) + 1]++
        }
        for (index in 1 until offsets.size) offsets[index] += offsets[index - 1]
        val cursor = offsets.copyOf()
        val order = IntArray(offsets.last())
        for (index in range.indices) if (valid[index]) {
            val bin = min(300, (range[index] / 0.05f).toInt())
            order[cursor[bin]++] = index
        }

        // Per-cell linked lists of front echoes on a direction grid of up to 44³ cells.
        val grid = IntArray(44 * 44 * 44) { -1 }
        val next = IntArray(range.size)
        val occupied = IntArray(range.size)
        var occupiedCount = 0
        var removed = 0
        val values = IntArray(range.size)
        // Maps a coordinate in [-1, 1] to a cell of width radius, clamped to the grid.
        fun cube(radius: Float, size: Int, position: Float) =
            ((position + 1f) / radius).toInt().coerceIn(0, size - 1)
        for (bin in 0..15 * 20) {
            val begin = offsets[bin]; val end = offsets[bin + 1]
            val count = end - begin
            // Bins with fewer than 16 echoes are skipped.
            if (count < 16) continue
            for (item in 0 until count) values[item] = cogh[order[begin + item]].toInt()
            values.sort(0, count)
            // 95th percentile of cogh with linear interpolation: for 16 echoes the location is
            // 14.25, giving values[14] + 0.25 × (values[15] − values[14]).
            val location = (count - 1) * 0.95
            val anchor = location.toInt()
            val coghThreshold = (
                values[anchor] + (values[min(count - 1, anchor + 1)] - values[anchor]) *
                    (location - anchor)
                ).toFloat()
            // values is reused to hold indices of front echoes, those with cogh at or above the
            // threshold; the largest cogh always qualifies, so entries is at least 1 and the
            // median below exists.
            var entries = 0
            for (offset in begin until end) {
                val index = order[offset]
                if (cogh[index] >= coghThreshold) values[entries++] = index
            }
            val sampleRanges = FloatArray(entries) { range[values[it]] }
            sampleRanges.sort()
            val medianRange = if (entries % 2 == 1) sampleRanges[entries / 2] else
                0.5f * (sampleRanges[entries / 2 - 1] + sampleRanges[entries / 2])
            // The cogh limit slides from 4% of the threshold at 0.8 m or nearer to 2% at 1.2 m or
            // farther; at 1.0 m with threshold 500 it is 0.03 × 500 = 15. Bins whose limit is at
            // most 2 are skipped.
            val blend = ((medianRange - 0.8f) / 0.4f).coerceIn(0f, 1f)
            val minimumCogh = coghThreshold * ((1 - blend) * 0.04f + blend * 0.02f)
            if (minimumCogh <= 2f) continue

            // The search radius is a distance between unit vectors and shrinks with range: at 1.4
            // m the radius is 0.5, scale 4 and 5 cells per axis; at 15 m it is about 0.047, scale
            // 42, still within the 44-cell grid.
            val radius = 0.7f / medianRange
            val scale = (2f / radius).toInt()
            val size = scale + 1
            for (item in 0 until entries) {
                val index = values[item]
                val ray = 3 * (index / 2)
                val x = cube(radius, size, rays[ray])
                val y = cube(radius, size, rays[ray + 1])
                val z = cube(radius, size, rays[ray + 2])
                val rayCell = (z * size + y) * size + x
                // occupied records each cell whose list head is set, so only those cells need
                // resetting once the bin is done.
                if (grid[rayCell] < 0) occupied[occupiedCount++] = rayCell
                next[index] = grid[rayCell]; grid[rayCell] = index
            }
            // Candidates come from bins within 8 cm of the median, plus one bin of slack on each
            // side, and are then filtered by the exact 8 cm check; only echoes still admitted with
            // cogh below minimumCogh qualify. Since minimumCogh is at most 4% of the threshold, a
            // candidate is never itself a front echo.
            for (behind in max(0, ((medianRange - 0.08f) / 0.05f).toInt() - 1)..
                min(300, ((medianRange + 0.08f) / 0.05f).toInt() + 1)) {
                for (queryOffset in offsets[behind] until offsets[behind + 1]) {
                    val behindIndex = order[queryOffset]
                    if (!admitted[behindIndex]) continue
                    if (cogh[behindIndex] >= minimumCogh ||
                        abs(range[behindIndex] - medianRange) > 0.08f) continue
                    val ray = 3 * (behindIndex / 2)
                    val cx = cube(radius, size, rays[ray]); val cy = cube(radius, size, rays[ray + 1])
                    val cz = cube(radius, size, rays[ray + 2])
                    var found = false
                    // Cells are radius wide, so the 3×3×3 block around the candidate holds every
                    // front direction within radius of it.
                    search@ for (z in max(0, cz - 1)..min(scale, cz + 1)) for (
                        y in max(0, cy - 1)..min(scale, cy + 1)) for (
                        x in max(0, cx - 1)..min(scale, cx + 1)) {
                        var index = grid[(z * size + y) * size + x]
                        while (index >= 0) {
                            val frontRay = 3 * (index / 2)
                            val dx = rays[ray] - rays[frontRay]
                            val dy = rays[ray + 1] - rays[frontRay + 1]
                            val dz = rays[ray + 2] - rays[frontRay + 2]
                            if (dx * dx + dy * dy + dz * dz <= radius * radius) {
                                found = true; break@search
                            }
                            index = next[index]
                        }
                    }
                    if (found) {
                        admitted[behindIndex] = false; removed++
                    }
                }
            }
            // Resets only the touched cells so the grid is clean for the next bin.
            for (item in 0 until occupiedCount) grid[occupied[item]] = -1
            occupiedCount = 0
        }
        return removed
    }

    /**
     * For cells whose two valid echoes have cogh within 10% of each other, switches to the other
     * echo when the chosen depth disagrees with a flat neighbourhood and the other echo fits it.
     * Depth is range times the ray's z component. zByIndex is not updated after a switch, so each
     * cell is judged against the choices made before this pass.
     */
    private fun resolveAmbiguous(
        range: FloatArray,
        cogh: ShortArray,
        valid: BooleanArray,
        selected: ByteArray,
        rays: FloatArray
    ) {
        val zByIndex = FloatArray(N) {
            if (selected[it] < 0) Float.NaN else range[2 * it + selected[it]] * rays[3 * it + 2]
        }
        val neighbourZ = FloatArray(8); val deviations = FloatArray(8)
        for (index in 0 until N) {
            val a = 2 * index; val b = a + 1
            if (!valid[a] || !valid[b]) continue
            // Cells where the weaker cogh is below 90% of the stronger keep the higher-cogh
            // choice.
            val coghDifference = minOf(cogh[a], cogh[b]) < maxOf(cogh[a], cogh[b]) * 0.9f
            if (coghDifference) continue
            val x = index % WIDTH; val y = index / WIDTH; var count = 0
            for (dy in -1..1) for (dx in -1..1) {
                if (dx == 0 && dy == 0) continue
                val nx = x + dx; val ny = y + dy
                if (nx in 0 until WIDTH && ny in 0 until HEIGHT) {
                    val z = zByIndex[ny * WIDTH + nx]
                    if (z.isFinite()) neighbourZ[count++] = z
                }
            }
            // At least five finite neighbour depths are needed, and the neighbourhood counts as
            // flat only when the median absolute deviation from their median is within tolerance,
            // max(1 cm, 1% of the median).
            if (count < 5) continue
            neighbourZ.sort(0, count)
            val consensus = if (count % 2 == 1) neighbourZ[count / 2] else
                0.5f * (neighbourZ[count / 2 - 1] + neighbourZ[count / 2])
            val tolerance = max(0.01f, consensus * 0.01f)
            for (item in 0 until count) deviations[item] = abs(neighbourZ[item] - consensus)
            deviations.sort(0, count)
            val spread = if (count % 2 == 1) deviations[count / 2] else
                0.5f * (deviations[count / 2 - 1] + deviations[count / 2])
            if (spread > tolerance) continue
            // NaN depths never compare within tolerance, so empty neighbours never agree.
            var agreeing = 0; var representative = -1
            for (dy in -1..1) for (dx in -1..1) {
                if (dx == 0 && dy == 0) continue
                val nx = x + dx; val ny = y + dy
                if (nx !in 0 until WIDTH || ny !in 0 until HEIGHT) continue
                val neighbour = ny * WIDTH + nx
                if (abs(zByIndex[neighbour] - zByIndex[index]) <= tolerance) {
                    agreeing++; representative = neighbour
                }
            }
            // Two agreeing neighbours keep the current choice. With exactly one, that neighbour's
            // own neighbourhood is checked; it includes this cell, which agrees by construction,
            // so one more agreeing cell is enough to keep the choice.
            if (agreeing >= 2) continue
            if (agreeing == 1) {
                var neighbouring = 0
                for (dy in -1..1) for (dx in -1..1) {
                    if (dx == 0 && dy == 0) continue
                    val nx = representative % WIDTH + dx; val ny = representative / WIDTH + dy
                    if (nx in 0 until WIDTH && ny in 0 until HEIGHT &&
                        abs(zByIndex[ny * WIDTH + nx] - zByIndex[representative]) <= tolerance) neighbouring++
                }
                if (neighbouring >= 2) continue
            }
            // Example: consensus 3.00 m and tolerance 0.03 m. The current depth 3.50 is 0.50 off
            // and the other depth 3.02 is 0.02 off, which is within 0.06 and more than 0.06
            // better, so the other echo is selected.
            val other = 1 - selected[index]
            val otherZ = range[a + other] * rays[3 * index + 2]
            if (abs(zByIndex[index] - consensus) > abs(otherZ - consensus) + 2f * tolerance &&
                abs(otherZ - consensus) <= 2f * tolerance) selected[index] = other.toByte()
        }
    }

}
