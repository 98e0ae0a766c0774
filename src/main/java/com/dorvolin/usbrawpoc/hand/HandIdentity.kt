/*
 * Chooses which stereo hand proposals to keep and labels each kept one as the Left or Right hand
 * by comparing it with per-side track histories. pair picks at most two non-conflicting proposals.
 * reconcile counts consecutive calls whose confident handedness contradicts track positions.
 * assign scores the possible label orders and returns labelled observations. Each assign call
 * rewrites the shared status string to report why it returned what it did.
 */
package com.dorvolin.usbrawpoc.hand

import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Cost added in pair when a proposal's two views report different sides.
 */
private const val HANDEDNESS_WEIGHT = 0.15

private const val SHAPE_WEIGHT = 0.025

/**
 * Together with DUPLICATE_RMS_M, assign treats two observations as one hand when their joint 0
 * positions are closer than this and their root-relative poses differ by less than that RMS.
 */
private const val DUPLICATE_M = 0.018

private const val DUPLICATE_RMS_M = 0.012

/**
 * Minimum cost gap between the best and second-best label orders; below it, assign gives up when
 * the palms are within 0.1 of each other.
 */
private const val AMBIGUITY_SEPARATION = 0.018

class HandIdentity {
    var status = "no_stereo_match"
        private set

    /**
     * Counts consecutive reconcile calls in which every vote cast favoured swapping; any other
     * call resets it to 0.
     */
    private var swapVotes = 0

    fun reset() {
        swapVotes = 0
        status = "no_stereo_match"
    }

    /**
     * Gives a scale-free bone-length mismatch: the median length ratio sets the scale, so a hand
     * exactly twice the template's size scores 0. Taking the 75th percentile of the relative
     * deviations lets up to a quarter of the bones be off without raising the score.
     */
    private fun shapeError(points: Points, template: DoubleArray): Double {
        val lengths = lengths(points)
        // The 1e-6 floor keeps zero-length template entries from dividing by zero.
        val ratios = DoubleArray(20) { lengths[it] / template[it].coerceAtLeast(1e-6) }
        val scale = quantile(ratios, .5)
        val deviations = DoubleArray(20) {
            abs(lengths[it] / (template[it] * scale).coerceAtLeast(1e-6) - 1.0)
        }
        return quantile(deviations, .75)
    }

    /**
     * Computes the RMS difference of joint positions measured relative to joint 0, over joints
     * flagged valid; with no valid joints, the divisor floor of 1 yields 0.
     */
    private fun poseRmse(a: Points, b: Points, valid: BooleanArray): Double {
        val included = (0..20).filter { valid[it] }
        var squared = 0.0
        for (i in included) {
            val delta = (a[i] - a[0]) - (b[i] - b[0])
            squared += delta.dot(delta)
        }
        return sqrt(squared / included.size.coerceAtLeast(1))
    }

    /**
     * Returns the largest set, and among sets of equal size the cheapest: any valid pair beats
     * every single, and among equal sizes the lower summed pairCost wins, with ties kept by the
     * first one considered.
     */
    fun pair(proposals: List<HandPairProposal>, tracks: Map<String, HandIdentityHistory>): List<HandPairProposal> {
        fun pairCost(proposal: HandPairProposal): Double {
            val allInliers = proposal.observation.inliers.all { it }
            val medianGap = proposal.observation.medianGap
            val shape = tracks.values.mapNotNull {
                if (allInliers && it.template != null) {
                    SHAPE_WEIGHT * shapeError(proposal.observation.raw, it.template)
                } else {
                    null
                }
            }
            // Joint 0 anchors position when it is an inlier; otherwise the first inlier joint
            // does.
            val identitySeed = if (proposal.observation.inliers[0]) 0 else proposal.observation.inliers.indexOfFirst { it }
            val jump = tracks.values.map {
                .12 * (proposal.observation.raw[identitySeed] - it.joints[identitySeed]).norm()
            }
            val count = proposal.observation.inliers.count { it }
            val handednessPenalty = if (proposal.observation.left.side != proposal.observation.right.side) {
                HANDEDNESS_WEIGHT
            } else {
                0.0
            }
            // Each missing inlier adds 0.0015, so 19 of 21 inliers adds 0.003. Shape and jump use
            // the closest track and add 0 when no track applies.
            return medianGap + (21 - count) * 0.0015 + handednessPenalty + (shape.minOrNull() ?: 0.0) + (jump.minOrNull() ?: 0.0)
        }

        var best = emptyList<HandPairProposal>()
        var bestCost = Double.POSITIVE_INFINITY
        fun consider(candidate: List<HandPairProposal>) {
            val cost = candidate.sumOf(::pairCost)
            if (candidate.size > best.size || candidate.size == best.size && cost < bestCost) {
                best = candidate
                bestCost = cost
            }
        }
        proposals.forEach { consider(listOf(it)) }
        for (i in proposals.indices) {
            for (j in i + 1 until proposals.size) {
                val a = proposals[i]
                val b = proposals[j]
                // Two proposals are combined only when they share neither their left nor their
                // right detection index.
                if (a.leftIndex != b.leftIndex && a.rightIndex != b.rightIndex) {
                    consider(listOf(a, b))
                }
            }
        }
        return best
    }

    /**
     * Returns true only on the third consecutive call whose votes are non-empty and all favour a
     * swap, then restarts the count. It counts calls, not elapsed time.
     */
    fun reconcile(paired: List<HandPairProposal>, tracks: Map<String, HandIdentityHistory>, ns: Long): Boolean {
        val votes = paired.mapNotNull { proposal ->
            val side = proposal.softSide ?: return@mapNotNull null
            // Only proposals with a soft side, a handedness score of at least 0.8 in both views
            // and at least 19 inliers may vote.
            if (min(proposal.observation.left.handednessScore, proposal.observation.right.handednessScore) < .8 ||
                proposal.observation.inliers.count { it } < 19
            ) {
                return@mapNotNull null
            }
            val errors = listOf("Left", "Right").associateWith { id ->
                tracks[id]?.let { (proposal.observation.raw[0] - it.predicted(ns)[0]).norm() } ?: Double.POSITIVE_INFINITY
            }
            val other = if (side == "Left") "Right" else "Left"
            when {
                // Votes for a swap when the opposite track's predicted palm is within 0.08 and
                // beats the claimed side by more than 0.1; a missing track counts as infinitely
                // far.
                errors.getValue(other) < .08 && errors.getValue(other) + .1 < errors.getValue(side) -> true
                // Votes to keep when the claimed side's track is within 0.08; otherwise the
                // proposal abstains.
                errors.getValue(side) < .08 -> false
                else -> null
            }
        }
        swapVotes = if (votes.isNotEmpty() && votes.all { it }) swapVotes + 1 else 0
        if (swapVotes < 3) {
            return false
        }
        swapVotes = 0
        return true
    }

    fun assign(paired: List<HandPairProposal>, tracks: Map<String, HandIdentityHistory>, ns: Long): List<HandObservation> {
        // The cost sums the median gap, the anchor joint's distance from the prediction, a
        // weighted pose RMSE offset by -0.1, and the shape error when every joint is an inlier.
        fun assignCost(id: String, proposal: HandPairProposal): Double {
            val observation = proposal.observation
            val track = tracks[id]
            var cost = observation.medianGap
            if (track != null) {
                val predicted = track.predicted(ns)
                val identitySeed = if (observation.inliers[0]) 0 else observation.inliers.indexOfFirst { it }
                cost += (observation.raw[identitySeed] - predicted[identitySeed]).norm()
                cost += .45 * poseRmse(observation.raw, predicted, observation.inliers) - .1
                if (track.template != null && observation.inliers.all { it }) {
                    cost += .02 * shapeError(observation.raw, track.template)
                }
            }
            if (proposal.softSide != null && proposal.softSide != id) {
                // Disagreeing with the soft side costs 0.0875 against a confirmed track and 0.25
                // otherwise, including when no track exists.
                cost += .25 * if (track?.confirmed == true) .35 else 1.0
            }
            return cost
        }
        // Status is reset on every call, so it reflects only this call.
        status = "no_stereo_match"
        if (paired.isEmpty()) {
            return emptyList()
        }
        val soft = paired.map { it.softSide }
        val permutations = when {
            // Two proposals whose soft sides are exactly Left and Right keep that order without
            // scoring alternatives; a single proposal tries both labels.
            paired.size == 2 && soft.toSet() == setOf("Left", "Right") -> listOf(soft.filterNotNull())
            paired.size == 1 -> listOf(listOf("Left"), listOf("Right"))
            else -> listOf(listOf("Left", "Right"), listOf("Right", "Left"))
        }
        val scored = permutations.map { order ->
            order.indices.sumOf { assignCost(order[it], paired[it]) } to order
        }.sortedBy { it.first }
        val best = scored[0]
        // With only one permutation the separation is infinite, so neither tie check can fire.
        val separation = if (scored.size > 1) scored[1].first - best.first else Double.POSITIVE_INFINITY
        // For example, a single proposal with no soft side and no tracks costs just its median gap
        // under either label, which gives a separation of 0.
        if (separation < 1e-6 && soft.all { it == null } && tracks.isEmpty()) {
            status = "identity_uninitialized"
            return emptyList()
        }
        val confirmed = tracks.values.filter { it.confirmed }
        // Palms count as close when the two confirmed tracks or the two observations have joint 0
        // within 0.1.
        val palmGap = confirmed.size == 2 && (confirmed[0].joints[0] - confirmed[1].joints[0]).norm() <= .1 ||
                paired.size == 2 && (paired[0].observation.raw[0] - paired[1].observation.raw[0]).norm() <= .1
        if (separation < AMBIGUITY_SEPARATION && palmGap) {
            status = "identity_ambiguous"
            return emptyList()
        }
        var selected = best.second.indices.toList()
        if (paired.size == 2) {
            val a = paired[0].observation
            val b = paired[1].observation
            val gap = (a.raw[0] - b.raw[0]).norm()
            val rms = poseRmse(a.raw, b.raw, BooleanArray(21) { true })
            if (gap < DUPLICATE_M && rms < DUPLICATE_RMS_M) {
                // Of a duplicate pair, the cheaper labelled observation survives; a tie keeps the
                // first.
                val firstCheaper = assignCost(best.second[0], paired[0]) <= assignCost(best.second[1], paired[1])
                selected = listOf(if (firstCheaper) 0 else 1)
                status = "duplicate_suppressed"
            }
        }
        if (status != "duplicate_suppressed") {
            status = "matched"
        }
        // explicitSide marks labels that agree with the proposal's soft side.
        return selected.map { index ->
            paired[index].observation.copy(
                side = best.second[index],
                explicitSide = paired[index].softSide == best.second[index],
            )
        }
    }
}
