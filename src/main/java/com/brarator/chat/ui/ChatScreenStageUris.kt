package com.brarator.chat.ui

import android.content.Context
import android.net.Uri

import com.brarator.chat.ChatStore
import com.brarator.chat.core.id.Id
import com.brarator.chat.ui.composer.readUri

internal suspend fun stageUris(
    uris: List<String>,
    store: ChatStore,
    channelId: Id,
    context: Context,
) {
    for (s in uris) {
        val uri = Uri.parse(s)
        // A null from readUri skips that uri without any error.
        readUri(context, uri)?.let { (bytes, name, mime) ->
            store.addPendingAttachment(
                channelId,
                store.stageAttachment(bytes, name, mime),
            )
        }
    }
    // Runs even when nothing was staged or the list was empty.
    store.setChannel(channelId)
}
