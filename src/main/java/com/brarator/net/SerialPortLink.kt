/*
 * Text-based read and write access to an open serial connection, released through AutoCloseable
 * close.
 */
package com.brarator.net

import java.io.IOException

/** A live serial link. */
interface SerialPortLink : AutoCloseable {
    val isOpen: Boolean

    /** Everything received and not yet returned. */
    @Throws(IOException::class)
    fun readExisting(): String

    @Throws(IOException::class)
    fun write(text: String)
}
