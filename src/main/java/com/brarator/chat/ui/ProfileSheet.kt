/*
 * Renders a user's profile as a modal bottom sheet and shows one image full-screen with pinch-zoom
 * and pan. The sheet reads the user, name mode and presence from the UI state, then lays out the
 * avatar, names, status pill and local time. It does not open the viewer itself: it passes the
 * avatar's file id to the caller through onOpenAvatar, and the caller decides when to compose
 * AvatarViewer. For another user, the button asks the store to open a direct chat and then
 * dismisses the sheet.
 */
package com.brarator.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.brarator.chat.ChatStore
import com.brarator.chat.UiState
import com.brarator.chat.core.id.Id
import com.brarator.chat.media.PeFile

/**
 * Bottom sheet showing a user's profile. Dismisses itself if the user is unknown.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileSheet(
    ui: UiState,
    store: ChatStore,
    userId: Id,
    onOpenAvatar: (fileId: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Returning onDismiss() asks for dismissal and skips composing any UI in this pass, so an
    // unknown id yields no sheet at all. It is called again on each recomposition while the id
    // stays unknown.
    val user = ui.user(userId) ?: return onDismiss()
    val nm = LocalNameMode.current
    // profileNames gives a primary line and an optional secondary line that depend on the current
    // name mode; a null sub skips the second Text below.
    val (main, sub) = profileNames(user, nm)
    // A user with no presence entry counts as "offline", and both dots and the fallback status
    // text use that value, so a missing entry shows "Offline".
    val presence = ui.presence[userId] ?: "offline"
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(20.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Clicking the avatar in the sheet opens the full-size viewer.
                val avatarFileId = user.avatarFileId
                // The click modifier is attached only when the user has an avatar file, so tapping
                // an avatar without one does nothing. The local val lets the lambda capture a
                // non-null String.
                Box(
                    if (avatarFileId != null) Modifier.clickable { onOpenAvatar(avatarFileId) } else Modifier,
                ) {
                    Avatar(user, 72)
                    // Presence dot overlaying the avatar's bottom-right.
                    PresenceDot(presence, size = 14, modifier = Modifier.align(Alignment.BottomEnd))
                }
                Spacer(Modifier.width(16.dp))
                Column {
                    Text(main, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                    // 60% alpha on onSurface de-emphasises secondary text, the same way the
                    // local-time line does.
                    if (sub != null) Text(sub, color = MaterialTheme.colorScheme.onSurface.copy(0.6f), style = MaterialTheme.typography.bodyMedium)
                    // Status row: presence dot + status text (custom status if set, else
                    // the capitalised presence).
                    val statusText = if (user.customStatus.isNotBlank()) user.customStatus else presence.replaceFirstChar { it.uppercase() }
                    Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surfaceVariant, modifier = Modifier.padding(top = 6.dp)) {
                        Row(Modifier.padding(horizontal = 10.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            PresenceDot(presence, size = 8)
                            Spacer(Modifier.width(6.dp))
                            Text(statusText, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Medium)
                        }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            // formatTime gets the device's current epoch millis, not anything from the user. The
            // text is fixed at composition and only changes when the sheet recomposes.
            Text("Local time: ${formatTime(System.currentTimeMillis())}", color = MaterialTheme.colorScheme.onSurface.copy(0.6f), style = MaterialTheme.typography.bodySmall)
            // Shown for other users (not the current user): opens a direct chat and closes the sheet.
            if (userId != ui.currentUserId) {
                Spacer(Modifier.height(16.dp))
                // openDirect is issued before onDismiss, so the chat request goes out even though
                // the sheet closes right after.
                Button(onClick = {
                    store.openDirect(userId)
                    onDismiss()
                }, modifier = Modifier.fillMaxWidth()) {
                    Text("Open profile")
                }
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * Full-screen avatar image viewer: pinch to zoom, drag to pan, tap to dismiss.
 */
@Composable
fun AvatarViewer(fileId: String, onDismiss: () -> Unit) {
    // With usePlatformDefaultWidth = false the dialog spans the whole screen width instead of the
    // platform's default dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The zoom and pan state lives inside the dialog content, so each time the viewer opens it
        // starts at 1x with no offset.
        var scale by remember { mutableFloatStateOf(1f) }
        var offsetX by remember { mutableFloatStateOf(0f) }
        var offsetY by remember { mutableFloatStateOf(0f) }
        // Each gesture step multiplies scale by zoomChange and clamps it to 1..5. For example,
        // scale 4 with zoomChange 1.5 gives 6, which is stored as 5. Rotation is ignored, pan
        // accumulates with no bounds, and offsets are kept when zooming back to 1.
        val state = rememberTransformableState { zoomChange, panChange, _ ->
            scale = (scale * zoomChange).coerceIn(1f, 5f)
            offsetX += panChange.x
            offsetY += panChange.y
        }
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.95f))
                .pointerInput(Unit) {
                    detectTapGestures(onTap = { onDismiss() })
                },
            contentAlignment = Alignment.Center,
        ) {
            // graphicsLayer applies scale and translation at draw time, so the image keeps its
            // full-screen layout size while it appears zoomed and moved.
            AsyncImage(
                model = PeFile(fileId),
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer(
                        scaleX = scale,
                        scaleY = scale,
                        translationX = offsetX,
                        translationY = offsetY,
                    )
                    .transformable(state = state),
            )
        }
    }
}
