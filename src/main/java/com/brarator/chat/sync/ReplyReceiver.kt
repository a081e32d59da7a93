/*
 * Handles the inline Reply action from message notifications. It reads the typed text from the
 * RemoteInput results and posts it, trimmed, to the channel named in the intent as the graph's
 * user. Once createPost returns, it cancels the notification whose id came with the intent.
 */
package com.brarator.chat.sync

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import com.brarator.chat.BraratorApp
import com.brarator.chat.core.dto.CreatePostRequest
import com.brarator.chat.core.id.Id
import kotlinx.coroutines.launch

class ReplyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Returns silently if the channel extra, the reply results or the app graph is missing. A
        // blank reply sends nothing and leaves the notification shown.
        val channelIdHex = intent.getStringExtra("channelId") ?: return
        val notifId = intent.getIntExtra("notificationId", 0)
        
        val reply = RemoteInput.getResultsFromIntent(intent)
            ?.getCharSequence(Notifications.KEY_TEXT_REPLY)?.toString()
            ?: return

        if (reply.isNotBlank()) {
            val app = context.applicationContext as BraratorApp
            val graph = app.graph ?: return
            val channelId = Id.parse(channelIdHex)

            app.appScope.launch {
                graph.backend.chat.createPost(
                    graph.userId,
                    channelId,
                    CreatePostRequest(message = reply.trim())
                )
                NotificationManagerCompat.from(context).cancel(notifId)
            }
        }
    }
}
