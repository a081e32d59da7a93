/*
 * Replaces a text file by writing a temporary file beside it and renaming it over the target.
 */
package com.brarator.android.fieldtest

import android.os.Process
import java.io.File

object Files {
    /** Writes a text file through a temporary file and a rename. */
    fun writeAtomic(file: File, text: String) {
        file.parentFile?.mkdirs()
        // Temporary file named per process.
        val tmp = File(file.parentFile, file.name + ".tmp" + Process.myPid())
        tmp.writeText(text)
        // If the rename fails, the target is written directly and the temporary file is removed.
        if (!tmp.renameTo(file)) {
            file.writeText(text)
            tmp.delete()
        }
    }
}
