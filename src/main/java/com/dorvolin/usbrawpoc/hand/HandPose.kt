/*
 * Holds one hand's result: joints with per-joint observed flags, calibration progress and bone
 * evidence. Without explicit values, templateReady selects the defaults: APPLIED and 20 calibrated
 * bones, otherwise UNCALIBRATED and 0.
 */
package com.dorvolin.usbrawpoc.hand

data class HandPose(val id: Int, val side: String, val joints: List<V3>, val observed: BooleanArray, val predicted: Boolean,
                    val templateReady: Boolean, val learningSegments: Int, val quality: BoneEvidence?,
                    val updatedBones: Int = 0, val constraint: HandConstraint = if (templateReady) HandConstraint.APPLIED else HandConstraint.UNCALIBRATED,
                    val calibratedBones: Int = if (templateReady) 20 else 0, val sourceNs: Long = 0, val calibrationSamples: Int = 0)
