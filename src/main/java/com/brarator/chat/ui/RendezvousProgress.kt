package com.brarator.chat.ui

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

/** App-wide progress reporter for the long-running rendezvous discoveries. Updates are applied on the
 *  main thread. */
object RendezvousProgress {
    const val MARKER = "[Step] "

    private val handler = Handler(Looper.getMainLooper())

    /** Live, human-readable status lines, newest last, keeping only the last few. */
    val lines: SnapshotStateList<String> = mutableStateListOf()

    /**
     * Callable from any thread. The list is only touched on the main looper. Returns post's
     * result, which is false if the looper is exiting.
     */
    fun report(line: String): Boolean = handler.post {
        // Replace the last line when it's the same step (a "label:" prefix) so a repeating poll
        // counts up in place instead of stacking; otherwise append, keeping only the last 4.
        val label = line.substringBefore(':')
        // A line without ':' always appends.
        if (line.contains(':') && lines.isNotEmpty() && lines.last().substringBefore(':') == label) {
            lines[lines.size - 1] = line
        } else {
            lines += line
            while (lines.size > 4) lines.removeAt(0)
        }
    }

    fun clear(): Boolean = handler.post { lines.clear() }
}
