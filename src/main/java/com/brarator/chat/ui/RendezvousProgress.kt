package com.brarator.chat.ui

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign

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

/**
 * Small centered box that shows the rendezvous progress lines, stacked vertically.
 * Renders nothing when there are no lines.
 */
@Composable
fun RendezvousProgressBox(modifier: Modifier = Modifier) {
    // Returning before Column means an empty list emits no layout at all, so the modifier's size
    // or padding takes no space.
    if (RendezvousProgress.lines.isEmpty()) return
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        for (line in RendezvousProgress.lines) {
            // One Text per entry, in list order, with onSurface dimmed to 70% so the lines read as
            // secondary.
            Text(
                text = line,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
