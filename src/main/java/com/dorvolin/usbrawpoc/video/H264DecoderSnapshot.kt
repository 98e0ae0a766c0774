package com.dorvolin.usbrawpoc.video

/** A point-in-time view of one H264StreamDecoder's codec, queue and counters. */
data class H264DecoderSnapshot(
    val decoderName: String,
    val hardwareAccelerated: Boolean,
    val queuedAccessUnits: Int,
    val waitingForKeyFrame: Boolean,
    val acceptedAccessUnits: Long,
    val submittedAccessUnits: Long,
    val renderedFrames: Long,
    val droppedAccessUnits: Long,
    val resetCount: Long,
    val errorCount: Long,
)
