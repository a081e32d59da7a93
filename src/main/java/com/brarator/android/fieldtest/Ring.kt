package com.brarator.android.fieldtest

import java.io.File

/**
 * An append-only line log, bounded so it keeps roughly the last [max] lines.
 *
 * Thread-safe by one lock shared by every instance.
 */
class Ring(private val file: File, private val max: Int) {

    /** Append one line, written before returning. Trims when it grows past the bound. */
    fun append(line: String) = synchronized(LOCK) {
        file.parentFile?.mkdirs()
        file.appendText(line.replace('\n', ' ') + "\n")
        // Cheap bound: trim only when the file has clearly outgrown max lines.
        if (file.length() > max.toLong() * 4000) trim() else if (lineCount() > max * 2) trim()
    }

    private fun lineCount(): Int = try {
        file.readLines().size
    } catch (_: Throwable) {
        0
    }

    private fun trim() {
        val keep = try {
            file.readLines().takeLast(max)
        } catch (_: Throwable) {
            emptyList()
        }
        Files.writeAtomic(file, keep.joinToString("") { it + "\n" })
    }

    /** The surviving non-blank lines, newest last; empty when the file cannot be read. */
    fun read(): List<String> = synchronized(LOCK) {
        if (!file.exists()) return@synchronized emptyList()
        try {
            file.readLines().filter { it.isNotBlank() }.takeLast(max)
        } catch (_: Throwable) {
            emptyList()
        }
    }

    fun clear(): Boolean = synchronized(LOCK) { file.delete() }

    private companion object {
        private val LOCK = Any()
    }
}
