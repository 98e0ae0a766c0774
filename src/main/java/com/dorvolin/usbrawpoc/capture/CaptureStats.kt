package com.dorvolin.usbrawpoc.capture

/** Totals and rates of one capture session so far. */
data class CaptureStats(
    val sessionId: String,
    val rawFilePath: String,
    val metadataFilePath: String,
    val totalBytes: Long,
    val readOperations: Long,
    val readErrors: Long,
    val currentBytesPerSecond: Long,
    val averageBytesPerSecond: Long,
    val peakBytesPerSecond: Long,
    val elapsedMillis: Long,
)
