/*
 * Pairs two detection indices with their combined observation.
 */
package com.dorvolin.usbrawpoc.hand

data class HandPairProposal(
    val leftIndex: Int,
    val rightIndex: Int,
    val observation: HandObservation,
) {
    /**
     * Non-null only when both detections agree on Left or Right.
     */
    val softSide: String? get() = observation.left.side.takeIf {
        it in listOf("Left", "Right") && it == observation.right.side
    }
}
