/*
 * Holds the JNI bindings to the oto_hdf5 library, which loads the first time the object is used.
 * open returns a Long handle, and every other call takes it. Hdf5File also locks on this object.
 */
package com.dorvolin.usbrawpoc.hdf5

object Hdf5Native {
    init { System.loadLibrary("oto_hdf5") }
    external fun open(path: String, write: Boolean): Long
    external fun attribute(handle: Long, group: String, key: String, value: String?): String
    external fun create(handle: Long, path: String, type: Int, width: Int)
    external fun append(handle: Long, path: String, bytes: ByteArray, count: Int)
    external fun read(handle: Long, path: String, row: Long, count: Int): ByteArray
    external fun describe(handle: Long, path: String): LongArray
    external fun close(handle: Long)
}
