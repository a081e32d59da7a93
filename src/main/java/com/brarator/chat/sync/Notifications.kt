/*
 * Sets up the two notification channels and builds the sync and message notifications.
 * createChannels has to run before anything built here is posted, since on Android 8+ each builder
 * targets one of these channel IDs. postMessage adds a tap intent that opens MainActivity on a
 * channel, plus a Reply action whose RemoteInput text reaches ReplyReceiver under KEY_TEXT_REPLY.
 */
package com.brarator.chat.sync

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import com.brarator.chat.MainActivity
import com.brarator.chat.R

/** Notification channels and builders for the sync and message notifications. */
object Notifications {
    const val SYNC_CHANNEL_ID = "sync"
    const val MESSAGES_CHANNEL_ID = "messages_v2"
    const val SYNC_NOTIFICATION_ID = 1
    /**
     * Result key shared with ReplyReceiver, which reads the typed reply under this same key.
     */
    const val KEY_TEXT_REPLY = "key_text_reply"

    fun createChannels(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java)
        // IMPORTANCE_MIN with no badge keeps the always-on sync notification unobtrusive, while
        // the messages channel uses IMPORTANCE_HIGH so incoming messages can pop up.
        val sync = NotificationChannel(
            SYNC_CHANNEL_ID,
            context.getString(com.brarator.chat.R.string.sync_channel_name),
            NotificationManager.IMPORTANCE_MIN,
        ).apply {
            description = context.getString(com.brarator.chat.R.string.sync_channel_desc)
            setShowBadge(false)
        }
        val messages = NotificationChannel(
            MESSAGES_CHANNEL_ID,
            context.getString(com.brarator.chat.R.string.messages_channel_name),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            enableVibration(true)
        }
        nm.createNotificationChannel(sync)
        nm.createNotificationChannel(messages)
    }

    /** Ongoing, minimum-priority notification on the sync channel. */
    fun buildPersistent(context: Context): android.app.Notification {
        // Request code 0 and no extras, so a tap only brings MainActivity forward; SINGLE_TOP
        // reuses the instance already on top.
        val openPi = PendingIntent.getActivity(
            context, 0,
            Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(context, SYNC_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_bolt_notif)
            .setContentTitle(context.getString(com.brarator.chat.R.string.sync_running))
            .setOngoing(true)
            .setContentIntent(openPi)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build()
    }

    /**
     * One user-facing message notification with an inline "Reply" action.
     * The same [id] is used as the PendingIntent request code and is passed to
     * [ReplyReceiver] so the notification can be cancelled after replying.
     */
    fun postMessage(
        context: Context,
        id: Int,
        title: String,
        body: String,
        channelId: String,
    ) {
        val open = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("channelId", channelId)
        // The notification id doubles as the request code so each message notification keeps its
        // own PendingIntent. Android ignores extras when matching PendingIntents, so with a shared
        // code FLAG_UPDATE_CURRENT would let one notification's channelId overwrite another's.
        val openPi = PendingIntent.getActivity(
            context, id, open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val remoteInput = RemoteInput.Builder(KEY_TEXT_REPLY)
            .setLabel("Reply")
            .build()
        // Must be mutable because the system writes the RemoteInput results into this intent
        // before delivering the broadcast.
        val replyPi = PendingIntent.getBroadcast(
            context, id,
            Intent(context, ReplyReceiver::class.java)
                .putExtra("channelId", channelId)
                .putExtra("notificationId", id),
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val action = NotificationCompat.Action.Builder(
            R.drawable.ic_bolt_notif,
            "Reply",
            replyPi,
        ).addRemoteInput(remoteInput).build()
        val notification = NotificationCompat.Builder(context, MESSAGES_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_bolt_notif)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(openPi)
            .addAction(action)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(android.app.Notification.DEFAULT_ALL)
            .build()
        // Any exception thrown while posting is swallowed, so a failed notify leaves no trace.
        runCatching { NotificationManagerCompat.from(context).notify(id, notification) }
    }
}
