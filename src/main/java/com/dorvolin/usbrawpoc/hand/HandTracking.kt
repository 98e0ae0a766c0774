/*
 * Turns paired detections from two cameras into 3D hand poses for a Left and a Right track.
 * reconstructHand triangulates the 21 joints of one left/right detection pair and gates the result
 * on ray gaps. associate tries every cross pair and lets HandIdentity choose pairs, swap tracks
 * and assign sides, using each track's recent identity history. process then runs once per
 * timestamp for each side. It gates the observation, fills missing joints from recent output,
 * learns bone-length templates, filters the pose and fits it to slowly moving bone lengths, and
 * emits HandPose values, including held ones for short dropouts. Timestamps given to process must
 * rise strictly, and a gap over 250 ms clears evidence.
 */
package com.dorvolin.usbrawpoc.hand

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.sqrt

internal fun reconstructHand(
    cal: HandCalibration,
    left: HandDetection,
    right: HandDetection,
): HandObservation? {
    // Joint i of the left detection is paired with joint i of the right detection.
    val leftRays = left.points.map { cal.ray(1, it) }
    // Left detections are cast through camera index 1 from the origin and right detections through
    // index 0 from cal.secondaryOrigin, the same origins that are passed to boneEvidence below.
    val rightRays = right.points.map { cal.ray(0, it) }
    // Indexes joints 0..20 directly, so both detections must carry at least 21 points and 21
    // confidences.
    val joints =
        (0..20).map { joint ->
            triangulate(leftRays[joint], rightRays[joint], cal.secondaryOrigin, left.confidence[joint], right.confidence[joint])
        }
    // A joint counts as in front only when its point is finite and its depth is positive along
    // both rays.
    val front = BooleanArray(21) { joints[it].point.finite() && joints[it].depth0 > 0.0 && joints[it].depth1 > 0.0 }
    val gaps = joints.indices.filter { front[it] }.map { joints[it].gap }.toDoubleArray()
    val median = quantile(gaps, 0.5)
    val p90 = quantile(gaps, 0.9)
    // Example of the gate below: 14 inliers with median 0.018 and p90 0.035 pass, while 11 inliers
    // fail whatever the gaps.
    val inliers = BooleanArray(21) { front[it] && joints[it].gap <= 0.04 }
    // Accept only with enough inlier joints and small ray gaps overall.
    if (inliers.count { it } < 12 ||
        median.isInfinite() || median.isNaN() || median > 0.025 ||
        p90 > 0.04
    ) {
        return null
    }
    val points = joints.map { it.point }
    // Weight is the geometric mean of the two confidences times a Gaussian falloff of the gap at
    // scale 0.04, clamped to [0.02, 1]. For example, confidences 0.9 and 0.4 with gap 0.02 give
    // 0.6*exp(-0.25) ≈ 0.47.
    val weights = DoubleArray(21) { joint ->
        if (!front[joint]) 0.02 else (sqrt(left.confidence[joint] * right.confidence[joint]) *
            exp(-((joints[joint].gap / 0.04).let { it * it }))).coerceIn(0.02, 1.0)
    }
    // The observation always takes the left view's label. explicitSide is true only when both
    // views agree, and process skips its wrist gate only then.
    val sidesAgree = left.side == right.side
    return HandObservation(
        side = left.side,
        raw = points,
        inliers = inliers,
        quality = boneEvidence(
            points,
            listOf(leftRays, rightRays),
            arrayOf(left.confidence, right.confidence),
            listOf(V3.ZERO, cal.secondaryOrigin),
            inliers,
        ),
        jointConfidence = weights,
        medianGap = median,
        p90Gap = p90,
        left = left,
        right = right,
        explicitSide = sidesAgree,
    )
}

internal class HandTracking {
    /**
     * Per-side state: output points and their time, per-joint last-measured times, hit and miss
     * counters, confirmation, the learned bone template and current output lengths, and the
     * learners, filter and identity history that own the rest.
     */
    private data class Track(val id: Int, val side: String, var points: List<V3>? = null, var last: Long = 0, val observedAt: LongArray = LongArray(21), var hits: Int = 0, var confirmed: Boolean = false, var misses: Int = 0, var template: DoubleArray? = null, var outputLengths: DoubleArray? = null, val initial: InitialHandBones = InitialHandBones(), val adaptive: AdaptiveBones = AdaptiveBones(), val filter: HandPoseFilter = HandPoseFilter(), var identity: HandIdentityHistory? = null)

    private val tracks = linkedMapOf<String, Track>()
    private var nextId = 1
    private var lastPair = 0L
    private val identity = HandIdentity()
    val associationStatus: String get() = identity.status
    /**
     * Keeps track ids, templates, output lengths and the initial learner, so bone lengths survive
     * a gap. resetPerson drops all of them by clearing the tracks.
     */
    fun resetEvidence() { tracks.values.forEach { it.points = null; it.observedAt.fill(0); it.last = 0; it.hits = 0; it.confirmed = false; it.misses = 0; it.adaptive.resetEvidence(); it.filter.reset(); it.identity = null }; lastPair = 0; identity.reset() }
    fun resetPerson() { tracks.clear(); nextId = 1; lastPair = 0; identity.reset() }

    fun process(observations: List<HandObservation>, ns: Long): List<HandPose> {
        // A non-positive, repeated or older timestamp returns nothing and changes no state.
        if (ns <= 0 || lastPair > 0 && ns <= lastPair) return emptyList()
        if (lastPair > 0 && ns - lastPair > 250_000_000) resetEvidence()
        lastPair = ns
        val out = mutableListOf<HandPose>()
        for (side in listOf("Left", "Right")) {
            val input = observations.firstOrNull { it.side == side }
            // Tracks are created lazily. Only the first observation per side is used.
            val track = tracks.getOrPut(side) { Track(nextId++, side) }
            if (input == null) {
                track.hits = 0; track.misses++
                val pending = track.points
                // While missing, a confirmed track re-emits its last points as a predicted pose
                // for up to 3 misses, provided the track and every joint were updated within 100
                // ms. The all-false mask marks no joint as measured.
                if (pending != null && track.confirmed && track.misses <= 3 && ns - track.last <= 100_000_000L &&
                    track.observedAt.all { it > 0L && ns - it <= 100_000_000L}) out += HandPose(track.id, side, pending, BooleanArray(21), true, track.template != null, 0, null, sourceNs = track.last)
                // After 100 ms unseen, the points and filter are dropped. After 250 ms
                // confirmation is lost as well, so two accepted frames are needed again.
                if (ns - track.last > 100_000_000L) { track.points = null; if (ns - track.last > 250_000_000L) track.confirmed = false; track.adaptive.resetEvidence(); track.filter.reset() }
                continue
            }
            if (track.last > 0 && ns - track.last > 100_000_000L) { track.points = null; if (ns - track.last > 250_000_000L) track.confirmed = false; track.hits = 0; track.observedAt.fill(0) }
            // A track with no points restarts only from an observation with at least 19 of 21
            // inlier joints.
            if (track.points == null && input.inliers.count { it } < 19) continue
            val previousPoints = track.points
            if (previousPoints != null && !input.explicitSide) {
                val predictedWrist = track.identity?.predicted(ns)?.get(0) ?: previousPoints[0]
                // The wrist gate widens by 0.012 per miss from 0.09 up to 0.22. For example, 2
                // misses allow 0.114 between the new wrist and the predicted or last wrist.
                val wristGate = minOf(0.22, 0.09 + track.misses * 0.012)
                if ((input.raw[0] - predictedWrist).norm() > wristGate) continue
            }
            val lengths = lengths(input.raw)
            // Each of the 20 bones takes the smallest of its own evidence confidence and its two
            // joints' confidences.
            val weights = DoubleArray(20) { edge -> val (a, b) = HAND_BONES[edge]; min(input.quality.confidence[edge], min(input.jointConfidence[a], input.jointConfidence[b])) }
            // This is stricter than reconstructHand's gate, and only frames passing it may feed
            // calibration.
            val calibrationAccepted = input.explicitSide && input.raw.all(V3::finite) && input.inliers.count { it } >= 19 &&
                input.medianGap <= 0.012 && input.p90Gap <= 0.025
            val previousTemplate = track.template
            // Once a template exists it is refined adaptively. Before that, the initial learner's
            // result can be null and the track stays uncalibrated.
            if (previousTemplate != null) track.template = track.adaptive.update(previousTemplate, lengths, weights, ns, calibrationAccepted)
            else track.template = track.initial.update(lengths, weights, calibrationAccepted, ns)
            // A joint counts as measured only if it is an inlier, finite and has confidence at
            // least 0.20.
            val measured = BooleanArray(21) { i -> input.inliers[i] && input.raw[i].finite() && input.jointConfidence[i] >= 0.20 }
            // An unmeasured joint reuses its previous output if that joint was measured within 100
            // ms. Otherwise it becomes NaN.
            val held = (0..20).map { i -> if (measured[i]) input.raw[i]
                else if (track.points != null && track.observedAt[i] > 0L && ns - track.observedAt[i] <= 100_000_000L) track.points!![i] else V3.NAN }.toMutableList()
            // Any joint that cannot be filled discards the track's pose, confirmation and filter
            // state, and the frame is skipped.
            if (held.any { !it.finite() }) { track.points = null; track.hits = 0; track.confirmed = false; track.observedAt.fill(0); track.filter.reset(); continue }
            val bendTemplate = track.template ?: track.outputLengths
            var geometryRejected = false
            // The geometry check runs only after output lengths exist. A projection that shifts
            // any joint by more than 0.08 is retried as a confidence-weighted fit, and the frame
            // is rejected if that fit is null or still shifts a joint more than 0.08.
            if (track.outputLengths != null && bendTemplate != null) {
                // Reject the frame when projecting onto the bone lengths moves any joint too far.
                val projected = projectHandBones(held, bendTemplate)
                val fitted = if (projected != null && held.indices.maxOf { (projected[it] - held[it]).norm() } > 0.08)
                    fitHandBones(held, bendTemplate, input.jointConfidence) else projected
                geometryRejected = fitted == null || held.indices.maxOf { (fitted[it] - held[it]).norm() } > 0.08
            }
            // The checkpoint lets a rejected constraint undo this frame's filter update.
            val filterCheckpoint = track.filter.checkpoint()
            val filtered = track.filter.apply(held, measured, input.jointConfidence, input.medianGap, ns)
            for (i in 0 until 21) held[i] = filtered[i]
            val target = track.template ?: track.initial.target
            if (target != null) {
                // Move the output bone lengths toward the target by a bounded step per frame.
                val current = track.outputLengths ?: target
                // Each bone moves at most 0.00025 per frame. Current 0.040 with target 0.045
                // becomes 0.04025, so closing the gap takes 20 frames.
                val step = DoubleArray(20) { i -> val d = target[i] - current[i]; current[i] + d.coerceIn(-0.00025, 0.00025) }
                // Unmeasured joints enter the fit with a fixed low confidence of 0.10.
                val fitConfidence = DoubleArray(21) { i -> if (measured[i]) input.jointConfidence[i] else 0.10 }
                val constrained = fitHandBones(held, step, fitConfidence)
                val actual = lengths(constrained)
                // The fit is accepted only when every fitted bone length matches step within 1e-6.
                if (geometryRejected || !constrained.all(V3::finite) || !(0..19).all { edge -> abs(actual[edge] - step[edge]) <= 1e-6 }) {
                    // Constraint fit failed: roll back the filter and hold the previous pose.
                    track.filter.restore(filterCheckpoint)
                    // A held pose is emitted only under the same freshness rules as a missing
                    // frame. Hits, last and observedAt stay unchanged for a rejected frame.
                    track.points?.let { previous ->
                        if (track.outputLengths != null && track.confirmed && ns - track.last <= 100_000_000L &&
                            track.observedAt.all { it > 0L && ns - it <= 100_000_000L })
                            out += HandPose(track.id, side, previous, BooleanArray(21), true, track.template != null, 0, null,
                                constraint = HandConstraint.REJECTED_HOLD, calibratedBones = if (track.template != null) 20 else 0,
                                sourceNs = track.last, calibrationSamples = track.initial.count)
                    }
                    continue
                }
                track.outputLengths = step
                for (i in 0 until 21) held[i] = constrained[i]
                track.filter.constrain(constrained)
            }
            // Only measured joints are re-stamped, so joints that were filled from earlier output
            // age out after 100 ms.
            for (i in 0 until 21) if (measured[i]) track.observedAt[i] = ns
            track.hits++; track.misses = 0; track.points = held.toList(); track.last = ns
            // A second accepted frame confirms the track. Hits reset whenever the side is missing.
            if (track.hits >= 2) track.confirmed = true
            // associate reads this snapshot for identity matching for up to 1 s after ns.
            track.identity = HandIdentityHistory(held.toList(), track.filter.velocities(), ns, track.confirmed, track.template)
            if (track.confirmed) {
                // Counts the bones whose template value changed this frame, and gives 0 when no
                // earlier template existed.
                val changed = previousTemplate?.let { template -> (0..19).count { track.template!![it] != template[it] } } ?: 0
                // Calibrated bones are those with weight at least 0.75, counted only when the
                // frame passed the calibration gate.
                out += HandPose(track.id, side, held.toList(), measured, false, track.template != null, if (calibrationAccepted) (0 until 20).count { weights[it] >= 0.75 } else 0,
                    input.quality, changed,
                    if (target != null) HandConstraint.APPLIED else HandConstraint.UNCALIBRATED,
                    if (track.template != null) 20 else track.initial.readyCount, ns, track.initial.count)
            }
        }
        return out
    }

    /**
     * Reconstructs every left-by-right detection pair, so the cost grows with the product of the
     * two counts.
     */
    fun associate(cal: HandCalibration, left: List<HandDetection>, right: List<HandDetection>, ns: Long): List<HandObservation> {
        val proposals = mutableListOf<HandPairProposal>()
        left.forEachIndexed { leftIndex, candidateLeft -> right.forEachIndexed { rightIndex, candidateRight ->
            reconstructHand(cal, candidateLeft, candidateRight)?.let { proposals += HandPairProposal(leftIndex, rightIndex, it) }
        } }
        // Keeps only histories whose time is at most 1 s before ns, and attaches each track's
        // current template. It is rebuilt after reconcile so that a swap is reflected.
        fun history() = tracks.mapNotNull { (side, track) -> track.identity?.takeIf { ns in it.ns..(it.ns + 1_000_000_000L) }
            ?.let { side to it.copy(template = track.template) } }.toMap()
        val paired = identity.pair(proposals, history())
        if (identity.reconcile(paired, history(), ns)) {
            // Sides were swapped: exchange the Left and Right tracks.
            val left = tracks.remove("Left"); val right = tracks.remove("Right")
            // Track ids and learned templates move with the swapped tracks.
            right?.let { tracks["Left"] = it }; left?.let { tracks["Right"] = it }
        }
        return identity.assign(paired, history(), ns)
    }
}
