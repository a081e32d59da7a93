/*
 * Shows a chat attachment as a video in a full-screen dialog. It first copies the stored blob to a
 * local Uri through materializeBlob and shows a spinner until that Uri exists. Then it plays the
 * video in an embedded VideoView with a seek slider, -10s/+10s buttons, play/pause, and Open and
 * Close buttons. The VideoView's listeners and the Compose controls share four state holders:
 * isPlaying, currentPosition, duration and the videoView reference. A polling effect copies the
 * playback position into the slider while isPlaying is true. Tapping the backdrop shows or hides
 * the controls.
 */
package com.brarator.chat.ui

import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.brarator.chat.core.FileStore
import com.brarator.chat.core.model.Attachment
import com.brarator.chat.media.materializeBlob
import com.brarator.chat.media.openExternally
import kotlinx.coroutines.delay

@Composable
fun MediaViewerDialog(
    fileStore: FileStore,
    att: Attachment,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Keyed on att.fileId, so a different attachment gets a fresh null Uri and the spinner shows
    // again. The other state holders below have no key and keep their values for as long as this
    // composable stays in place.
    val temp = remember(att.fileId) { mutableStateOf<Uri?>(null) }
    val isPlaying = remember { mutableStateOf(false) }
    val currentPosition = remember { mutableStateOf(0f) }
    // Starts at 1 rather than 0 so the slider range is not empty before the player reports its
    // real duration in milliseconds.
    val duration = remember { mutableStateOf(1f) }
    val videoView = remember { mutableStateOf<VideoView?>(null) }
    val showControls = remember { mutableStateOf(true) }

    // Compose cancels this coroutine and starts a new one when fileId changes, so a slow copy for
    // an old attachment is abandoned rather than written into temp.
    LaunchedEffect(att.fileId) {
        temp.value = materializeBlob(context, fileStore, att.fileId, att.name, att.contentType)
    }

    // The loop ends as soon as isPlaying turns false. Because isPlaying is also a key, setting it
    // back to true relaunches the effect and polling resumes. Setting videoView also relaunches
    // it. The position is read in milliseconds every 200 ms.
    LaunchedEffect(videoView.value, isPlaying.value) {
        while (isPlaying.value) {
            videoView.value?.let {
                currentPosition.value = it.currentPosition.toFloat()
            }
            delay(200)
        }
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.97f))
                .clickable { showControls.value = !showControls.value },
            contentAlignment = Alignment.TopStart
        ) {
            val uri = temp.value
            if (uri == null) {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = Color.White
                )
            } else {
                // The factory runs when the AndroidView is created and captures the uri it sees
                // then. Once the player is prepared, the video starts by itself, and setting
                // isPlaying to true starts the polling effect.
                AndroidView(
                    factory = { ctx ->
                        VideoView(ctx).apply {
                            setVideoURI(uri)
                            setOnPreparedListener { mp ->
                                mp.isLooping = false
                                duration.value = mp.duration.toFloat()
                                start()
                                isPlaying.value = true
                            }
                            setOnCompletionListener {
                                isPlaying.value = false
                                // Moves the slider to the very end on completion, since polling
                                // stops with isPlaying false and would otherwise leave it short of
                                // the end.
                                currentPosition.value = duration.value
                            }
                            // Publishing the view lets the buttons and slider reach it. Because
                            // videoView is a key of the polling effect, this assignment also
                            // relaunches that effect.
                            videoView.value = this
                        }
                    },
                    modifier = Modifier
                        .align(Alignment.Center)
                        .fillMaxWidth(),
                )
            }

            if (showControls.value) {
                Row(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    if (uri != null) {
                        IconButton(onClick = { openExternally(context, uri, att.contentType) }) {
                            Text("Open", color = Color.White)
                        }
                    }
                    IconButton(onClick = onDismiss) {
                        Text("Close", color = Color.White)
                    }
                }

                // Video controls (only if URI is present)
                if (uri != null) {
                    Column(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .background(Color.Black.copy(alpha = 0.6f))
                            .padding(16.dp)
                            .clickable(enabled = false) { },
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Values are playback milliseconds. Each drag step both moves the thumb
                        // and seeks the player. The range's upper end is clamped to at least 1,
                        // matching the initial duration.
                        Slider(
                            value = currentPosition.value,
                            onValueChange = {
                                currentPosition.value = it
                                videoView.value?.seekTo(it.toInt())
                            },
                            valueRange = 0f..duration.value.coerceAtLeast(1f),
                            modifier = Modifier.fillMaxWidth()
                        )
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceEvenly,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            IconButton(onClick = {
                                videoView.value?.let {
                                    // Clamps at the start. For example, at 4,000 ms the target is
                                    // -6,000, which becomes 0.
                                    it.seekTo((it.currentPosition - 10_000).coerceAtLeast(0))
                                    currentPosition.value = it.currentPosition.toFloat()
                                }
                            }) { Text("-10s", color = Color.White) }
                            IconButton(onClick = {
                                videoView.value?.let {
                                    // Decides from the view's own playing flag rather than the
                                    // Compose state, then mirrors the result into isPlaying so the
                                    // icon and the polling loop follow.
                                    if (it.isPlaying) {
                                        it.pause()
                                        isPlaying.value = false
                                    } else {
                                        it.start()
                                        isPlaying.value = true
                                    }
                                }
                            }) {
                                Icon(
                                    imageVector = if (isPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow,
                                    contentDescription = "Play/Pause",
                                    tint = Color.White
                                )
                            }
                            IconButton(onClick = {
                                videoView.value?.let {
                                    // Clamps at the end. For example, with a duration of 60,000 ms
                                    // and a position of 55,000, the target is 65,000, which
                                    // becomes 60,000.
                                    it.seekTo((it.currentPosition + 10_000).coerceAtMost(duration.value.toInt()))
                                    currentPosition.value = it.currentPosition.toFloat()
                                }
                            }) { Text("+10s", color = Color.White) }
                        }
                    }
                }
            }
        }
    }
}
