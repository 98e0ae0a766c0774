/*
 * STAND-IN for the device's hardware H.264 codec ("video/avc"), which Robolectric does not have.
 * Host side only: it shadows android.media.MediaCodec with Robolectric's ShadowMediaCodec, gives
 * every codec instance its own JCodec encoder or decoder (real Baseline H.264 both ways, I420
 * buffers), lists both in MediaCodecList, and builds the output Images that getOutputImage returns.
 * Like a hardware codec it refuses at configure a size past the one it lists, and it counts the
 * instances not yet released.
 */
package com.dorvolin.usbrawpoc.stubs

import android.graphics.ImageFormat
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import org.jcodec.codecs.h264.H264Decoder
import org.jcodec.codecs.h264.H264Encoder
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

@Implements(MediaCodec::class)
class AvcCodecStandIn : ShadowMediaCodec() {
    private var avc: Avc? = null

    @Implementation
    override fun __constructor__(name: String, nameIsType: Boolean, encoder: Boolean) {
        super.__constructor__(name, nameIsType, encoder)
        if (name != MIME && name != ENCODER && name != DECODER) return
        // The registered codec is shared by every instance; each instance gets its own instead.
        avc = (if (encoder || name == ENCODER) Encoder() else Decoder()).also { FAKE_CODEC.set(this, it) }
        LIVE += this
    }

    @Implementation
    protected fun native_release() {
        LIVE -= this
    }

    @Implementation
    protected fun getOutputImage(index: Int): Image? {
        val decoder = avc as? Decoder ?: return null
        @Suppress("UNCHECKED_CAST")
        val buffer = (OUTPUT_BUFFERS.get(this) as Array<ByteBuffer>)[index]
        val info = (OUTPUT_INFOS.get(this) as Array<MediaCodec.BufferInfo>)[index]
        if (info.size == 0) return null
        return I420Image(buffer.duplicate(), decoder.width, decoder.height, info.presentationTimeUs * 1_000L)
    }

    private abstract class Avc : CodecConfig.Codec {
        var width = 0
        var height = 0

        override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
            width = format.getInteger(MediaFormat.KEY_WIDTH)
            height = format.getInteger(MediaFormat.KEY_HEIGHT)
            require(width <= MAX_SIZE && height <= MAX_SIZE) { "video/avc ${width}x$height not supported" }
        }
    }

    private class Encoder : Avc() {
        private val encoder = H264Encoder.createH264Encoder()
        private var scratch = ByteBuffer.allocate(0)

        override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
            super.onConfigured(format, surface, crypto, flags)
            val rate = if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) format.getInteger(MediaFormat.KEY_FRAME_RATE) else 30
            val seconds = if (format.containsKey(MediaFormat.KEY_I_FRAME_INTERVAL)) format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL) else 1
            encoder.keyInterval = (rate * seconds).coerceAtLeast(1)
            scratch = ByteBuffer.allocate(width * height * 3)
        }

        override fun process(input: ByteBuffer, output: ByteBuffer) {
            if (!input.hasRemaining()) return
            val picture = Picture.create(width, height, ColorSpace.YUV420J)
            // I420 in: Y, then U and V at half size each way; JCodec keeps samples less 128.
            for (plane in 0..2) {
                val data = picture.getPlaneData(plane)
                for (i in data.indices) data[i] = ((input.get().toInt() and 0xFF) - 128).toByte()
            }
            scratch.clear()
            output.put(encoder.encodeFrame(picture, scratch).data)
        }
    }

    private class Decoder : Avc() {
        private val decoder = H264Decoder()

        override fun process(input: ByteBuffer, output: ByteBuffer) {
            if (!input.hasRemaining()) return
            val planes = Array(3) { ByteArray(((width + 15) and 15.inv()) * ((height + 15) and 15.inv())) }
            // A unit that cannot be decoded, such as a picture whose reference was lost, gives no frame.
            val picture = runCatching { decoder.decodeFrame(input.slice(), planes) }.getOrNull() ?: return
            width = picture.croppedWidth
            height = picture.croppedHeight
            for (plane in 0..2) {
                val data = picture.getPlaneData(plane)
                val stride = picture.getPlaneWidth(plane)
                val shift = if (plane == 0) 0 else 1
                for (row in 0 until (height shr shift)) for (column in 0 until (width shr shift)) {
                    output.put((data[row * stride + column] + 128).toByte())
                }
            }
        }
    }

    /** An I420 frame as android.media.Image: three planes, one byte per sample. */
    private class I420Image(private val data: ByteBuffer, private val w: Int, private val h: Int, private val ns: Long) : Image() {
        private class Plane(private val buffer: ByteBuffer, private val stride: Int) : Image.Plane() {
            override fun getRowStride() = stride
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = buffer
        }

        init {
            // Image refuses calls on an image its subclass has not marked valid.
            mIsImageValid = true
        }

        private val planes = run {
            val luma = w * h
            val chroma = (w / 2) * (h / 2)
            listOf(0 to luma, luma to chroma, luma + chroma to chroma).mapIndexed { index, (start, size) ->
                val plane = data.duplicate()
                plane.position(start)
                plane.limit(start + size)
                Plane(plane.slice(), if (index == 0) w else w / 2)
            }.toTypedArray<Image.Plane>()
        }

        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getTimestamp() = ns
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes(): Array<Image.Plane> = planes
        override fun close() {
            mIsImageValid = false
        }
    }

    companion object {
        const val MIME = "video/avc"
        const val ENCODER = "c2.standin.avc.encoder"
        const val DECODER = "c2.standin.avc.decoder"
        private const val BUFFER_BYTES = 3 shl 20
        private const val MAX_SIZE = 1280
        private val LIVE: MutableSet<AvcCodecStandIn> = ConcurrentHashMap.newKeySet()

        /** Codec instances created and not yet released. */
        val liveCodecs: Int get() = LIVE.size
        private val FAKE_CODEC = ShadowMediaCodec::class.java.getDeclaredField("fakeCodec").apply { isAccessible = true }
        private val OUTPUT_BUFFERS = ShadowMediaCodec::class.java.getDeclaredField("outputBuffers").apply { isAccessible = true }
        private val OUTPUT_INFOS = ShadowMediaCodec::class.java.getDeclaredField("outputBufferInfos").apply { isAccessible = true }

        /** Registers "video/avc" both ways, by type and by name; call once per test or run. */
        fun install() {
            // The registered codec only reserves buffer sizes: each instance swaps in its own.
            val config = CodecConfig(BUFFER_BYTES, BUFFER_BYTES) { _, _ -> }
            for (name in listOf(MIME, ENCODER)) addEncoder(name, config)
            for (name in listOf(MIME, DECODER)) addDecoder(name, config)
            for ((name, encoder) in listOf(ENCODER to true, DECODER to false)) {
                val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat.createVideoFormat(MIME, MAX_SIZE, MAX_SIZE))
                    .setIsEncoder(encoder)
                    .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
                    .build()
                ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
                    .setIsHardwareAccelerated(true).setCapabilities(capabilities).build())
            }
        }
    }
}
