/*
 * Lends out up to four reusable Storage objects, each holding a full copy of a three-plane Image.
 * acquire returns a Lease or null when the pool is closed or all four are out. The caller fills
 * the Storage with copy. Closing the Lease puts the Storage back in the idle queue, but once the
 * pool is closed it is dropped.
 */
package com.dorvolin.usbrawpoc.hand

import android.media.Image
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicBoolean

/** 原始 YUV 三平面深拷贝池，固定 4 套容量，Image 生命周期内不暴露底层 ByteBuffer。 */
class HandYuvPool {
    class Storage {
        var width: Int = 0
        var height: Int = 0
        var left: Int = 0
        var top: Int = 0
        val planes = Array(3) { ByteArray(0) }
        val rows = IntArray(3)
        val strides = IntArray(3)

        fun copy(image: Image) {
            require(image.planes.size == 3)
            val crop = image.cropRect
            width = crop.width(); height = crop.height(); left = crop.left; top = crop.top
            require(width in 1..1280 && height in 1..1280)
            image.planes.forEachIndexed { i, plane ->
                val buffer = plane.buffer.duplicate()
                // Each plane is capped at 4 MiB, and a larger buffer throws before anything is
                // copied.
                require(buffer.remaining() <= 4 * 1024 * 1024)
                // An array is reallocated only when the plane size changes, so frames of the same
                // size reuse memory.
                if (planes[i].size != buffer.remaining()) planes[i] = ByteArray(buffer.remaining())
                buffer.get(planes[i]); rows[i] = plane.rowStride; strides[i] = plane.pixelStride
            }
        }
    }

    class Lease(val storage: Storage, private val recycle: (Storage) -> Unit) : AutoCloseable {
        private val once = AtomicBoolean()
        /**
         * The flag turns repeat closes into no-ops, so one Storage cannot be queued twice.
         */
        override fun close() { if (once.compareAndSet(false, true)) recycle(storage) }
    }

    private val idle = ArrayDeque<Storage>()
    private var allocated = 0
    private var closed = false

    @Synchronized fun acquire(): Lease? {
        if (closed) return null
        val storage = when {
            idle.isNotEmpty() -> idle.removeFirst()
            allocated < 4 -> Storage().also { allocated++ }
            else -> return null
        }
        return Lease(storage) { synchronized(this) { if (!closed) idle.addLast(it) } }
    }

    @Synchronized fun close() { closed = true; idle.clear() }
}
