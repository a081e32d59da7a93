package com.brarator.chat.ui

import android.content.Context
import android.net.Uri

import com.brarator.chat.ChatStore
import com.brarator.chat.core.id.Id
import com.brarator.chat.ui.composer.readUri
import java.io.IOException

internal suspend fun stageUris(
    uris: List<String>,
    store: ChatStore,
    channelId: Id,
    context: Context,
) {
    for (s in uris) {
        val uri = Uri.parse(s)
        // A null from readUri, or a uri its provider cannot open or denies, skips that uri without any error.
        (try { readUri(context, uri) } catch (e: IOException) { null } catch (e: SecurityException) { null })?.let { (bytes, name, mime) ->
            store.addPendingAttachment(
                channelId,
                store.stageAttachment(bytes, name, mime),
            )
        }
    }
    // Runs even when nothing was staged or the list was empty.
    store.setChannel(channelId)
}
