package com.brarator.chat.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign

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
