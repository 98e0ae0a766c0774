package com.dorvolin.usbrawpoc.capture

/** One H.264 unit of an eye camera; raw10Max is the RAW10 level that was scaled to white. */
class EncodedEyeFrame(
    val eyeIndex: Int,
    val payload: ByteArray,
    val timestampUs: Long,
    val frameIndex: Long,
    val raw10Max: Int,
    val isKeyFrame: Boolean,
)
