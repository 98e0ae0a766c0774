/*
 * Turns per-unit device timestamps of an H.264 stream into sampling times by reading only a few
 * header fields. SPS and PPS units record frame_num and POC widths by id, and the first slice
 * gives frame_num, POC and IDR status. stamp compares each picture with the one before. When
 * frame_num jumps by more than one, the device-time gap is rounded to 30 fps frames. The
 * difference between the two is added to a running correction that shifts this and all later
 * timestamps. Parameter sets must precede slices that use them, and inconsistent headers throw.
 */
package com.dorvolin.usbrawpoc.slam

internal class SlamPictureClock(private val warning: (String) -> Unit) {
    /**
     * ns already includes the correction; referenceGap is true only for the picture where a
     * frame_num gap was found.
     */
    data class Stamp(val ns: Long, val referenceGap: Boolean)

    private data class Sps(val frameBits: Int, val pocBits: Int)
    private data class Picture(val frame: Int, val poc: Int, val sps: Sps, val idr: Boolean)

    private val sps = HashMap<Int, Sps>()
    private val pps = HashMap<Int, Int>()
    private var previous: Picture? = null
    private var previousNs = 0L
    /**
     * Correction is counted in whole 1/30 s frames.
     */
    private var correctionFrames = 0L

    fun stamp(bytes: ByteArray, ns: Long): Stamp {
        // Units without a usable slice, such as bare parameter sets, get the current correction
        // but do not become previous.
        val picture = picture(bytes) ?: return Stamp(
            ns + correctionFrames * 1_000_000_000L / 30,
            false,
        )
        var referenceGap = false
        // An IDR restarts numbering, so it is taken without comparison.
        previous?.takeIf { !picture.idr }?.let { before ->
            require(before.sps == picture.sps) { "SLAM: H.264 参数变化，需要重新初始化" }
            val frameMask = (1 shl picture.sps.frameBits) - 1
            // Masking handles wraparound; e.g. with frameBits 4, frame 1 after 15 gives (1 - 15)
            // and 15 = 2.
            val frameDelta = (picture.frame - before.frame) and frameMask
            val pocDelta = (picture.poc - before.poc) and ((1 shl picture.sps.pocBits) - 1)
            // POC must rise by two per frame_num step, one frame per step in output order.
            require(frameDelta in 1..60 && pocDelta == frameDelta * 2) {
                "SLAM: H.264 图像序号不连续或重排，不能可靠确定采样时间"
            }
            if (frameDelta > 1) {
                // Device gap in whole frames; e.g. frameDelta 3 with a 33.3 ms gap gives steps 1
                // and adds 2 frames, while a 100 ms gap gives steps 3 and adds none.
                val steps = Math.rint((ns - previousNs).toDouble() / FRAME_INTERVAL_NS).toLong()
                require(
                    steps in 1..frameDelta &&
                        kotlin.math.abs(ns - previousNs - steps * FRAME_INTERVAL_NS) <= 1_000_000.0,
                ) { "SLAM: H.264 图像时钟与设备时钟冲突" }
                correctionFrames += frameDelta - steps
                // 60 frames is 2 s at 30 fps.
                require(correctionFrames <= 60) { "SLAM: RGB 时间累计异常超过 2 秒，需要重新初始化" }
                warning(
                    "H.264 缺少 ${frameDelta - 1} 个参考图像：" +
                        "frame_num=${before.frame}->${picture.frame}, " +
                        "POC=${before.poc}->${picture.poc}, raw_ns=$ns；" +
                        "定位时间累计补偿 ${correctionFrames * 1000.0 / 30} ms，等待 IDR；原始录制不变",
                )
                referenceGap = true
            }
        }
        previous = picture
        previousNs = ns
        return Stamp(ns + correctionFrames * 1_000_000_000L / 30, referenceGap)
    }

    /**
     * Walks 00 00 01 start codes, updating the SPS and PPS maps, and returns at the first slice
     * unit, or null if none. A slice with an unknown PPS or SPS yields null before any picture is
     * seen and throws after.
     */
    private fun picture(bytes: ByteArray): Picture? {
        var index = 0
        while (index + 3 < bytes.size) {
            if (bytes[index] != 0.toByte() || bytes[index + 1] != 0.toByte() || bytes[index + 2] != 1.toByte()) {
                index++
                continue
            }
            // Low five bits of the header byte are nal_unit_type.
            val type = bytes[index + 3].toInt() and 0x1f
            // For slice NAL units the search for the next start code is limited
            // to the start code, the NAL header and the bytes Bits will parse;
            // other units are searched to the end of the buffer.
            val searchLimit = if (type in SLICE_FIRST until SLICE_LAST) {
                minOf(bytes.size, index + 4 + PARSE_BYTES)
            } else {
                bytes.size
            }
            var next = index + 4
            // Stops at the next 00 00 01 or 00 00 00 01.
            while (next + 2 < searchLimit &&
                (bytes[next] != 0.toByte() || bytes[next + 1] != 0.toByte() || bytes[next + 2] != 1.toByte()) &&
                !(bytes[next] == 0.toByte() && bytes[next + 1] == 0.toByte() && bytes[next + 2] == 0.toByte() && next + 3 < searchLimit && bytes[next + 3] == 1.toByte())
            ) {
                next++
            }
            // Without a following start code, the unit runs to searchLimit.
            val end = if (next + 2 < searchLimit) next else searchLimit
            val bits = Bits(bytes, index + 4, end)
            when (type) {
                // After profile_idc, constraint flags, level_idc and the id, the listed profiles
                // carry chroma format, bit depths and scaling lists that must be passed over to
                // reach the frame_num width.
                7 -> {
                    val profile = bits.read(8)
                    bits.read(16)
                    val spsId = bits.ue()
                    require(spsId in 0..31)
                    if (profile in setOf(100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135)) {
                        val chroma = bits.ue()
                        require(chroma in 0..3)
                        if (chroma == 3) require(bits.read(1) == 0) { "SLAM: 不支持分离颜色平面" }
                        bits.ue()
                        bits.ue()
                        bits.read(1)
                        // Scaling lists only advance the reader: six of 16 entries and two, or six
                        // for 4:4:4, of 64, each delta-coded until a zero next value repeats last.
                        if (bits.read(1) == 1) repeat(if (chroma == 3) 12 else 8) { list ->
                            if (bits.read(1) == 1) {
                                val size = if (list < 6) 16 else 64
                                var last = 8
                                var next = 8
                                repeat(size) {
                                    if (next != 0) next = (last + bits.se() + 256) and 255
                                    last = if (next == 0) last else next
                                }
                            }
                        }
                    }
                    val frameBits = bits.ue() + 4
                    require(frameBits in 4..16)
                    // Only pic_order_cnt_type 0, with an explicit POC LSB, is accepted.
                    require(bits.ue() == 0) { "SLAM: 需要显式 H.264 图像顺序计数" }
                    val pocBits = bits.ue() + 4
                    require(pocBits in 4..16)
                    // Skips reference frame count, gaps flag and picture size.
                    bits.ue(); bits.read(1); bits.ue(); bits.ue()
                    // frame_mbs_only_flag must be 1.
                    require(bits.read(1) == 1) { "SLAM: 不支持隔行图像时钟" }
                    sps[spsId] = Sps(frameBits, pocBits)
                }

                8 -> {
                    val id = bits.ue()
                    val spsId = bits.ue()
                    require(id in 0..255 && spsId in 0..31)
                    pps[id] = spsId
                }

                1, 5 -> {
                    // first_mb_in_slice must be 0, so only a picture's first slice is read.
                    require(bits.ue() == 0) { "SLAM: 访问单元缺少首个图像切片" }
                    // slice_type modulo 5 keeps P (0) and I (2); B slices are rejected.
                    val sliceType = bits.ue() % 5
                    require(sliceType == 0 || sliceType == 2) { "SLAM: 不支持重排图像时钟" }
                    // Nonzero nal_ref_idc marks a reference picture.
                    require((bytes[index + 3].toInt() and 0x60) != 0) { "SLAM: 非参考帧需要独立时间验证" }
                    val active = pps[bits.ue()]?.let(sps::get)
                        ?: return previous?.let { throw IllegalArgumentException("SLAM: H.264 引用了未知编码参数集，不能确定图像时间") }
                    val frame = bits.read(active.frameBits)
                    val idr = type == 5
                    // An IDR has idr_pic_id before pic_order_cnt_lsb.
                    if (idr) bits.ue()
                    return Picture(frame, bits.read(active.pocBits), active, idr)
                }
            }
            index = end
        }
        return null
    }

    /**
     * Copies at most PARSE_BYTES of a unit as RBSP, dropping each 03 byte that follows two zeros,
     * and reads bits most significant first.
     */
    private class Bits(bytes: ByteArray, start: Int, end: Int) {
        private val rbsp = ByteArray(minOf(PARSE_BYTES, end - start))
        private var size = 0
        private var position = 0

        init {
            var zeros = 0
            var index = start
            val last = minOf(end, start + PARSE_BYTES)
            while (index < last) {
                val value = bytes[index].toInt() and 0xff
                if (zeros == 2 && value == 3) {
                    zeros = 0
                    index++
                    continue
                }
                rbsp[size++] = bytes[index]
                if (value == 0) zeros++ else zeros = 0
                index++
            }
        }

        fun read(bits: Int): Int {
            // Reading past the copied bytes throws instead of returning garbage.
            require(bits in 0 until 31 && position + bits <= size * 8) { "SLAM: H.264 头部截断" }
            var value = 0
            repeat(bits) {
                value = (value shl 1) or ((rbsp[position / 8].toInt() ushr (7 - position % 8)) and 1)
                position++
            }
            return value
        }

        /**
         * Exp-Golomb code; e.g. 00101 gives leading 2, then 3 + 1 = 4.
         */
        fun ue(): Int {
            var leading = 0
            while (read(1) == 0) {
                // Capping leading zeros at 20 keeps read(leading) below its 31-bit limit.
                require(++leading <= 20) { "SLAM: H.264 编码字段溢出" }
            }
            return (1 shl leading) - 1 + read(leading)
        }

        /**
         * Maps 1, 2, 3, 4 to 1, -1, 2, -2.
         */
        fun se(): Int = ue().let { if (it and 1 == 1) (it + 1) / 2 else -(it / 2) }
    }

    private companion object {
        const val FRAME_INTERVAL_NS = 1_000_000_000.0 / 30
        const val PARSE_BYTES = 1024
        const val SLICE_FIRST = 1
        const val SLICE_LAST = 6
    }
}
