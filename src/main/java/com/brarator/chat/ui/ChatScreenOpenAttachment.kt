/*
 * Resolves an attachment's stored file to a uri through the backend file store, then opens it
 * externally by its content type.
 */
package com.brarator.chat.ui

import android.content.Context

import com.brarator.chat.AppGraph
import com.brarator.chat.core.model.Attachment
import com.brarator.chat.media.materializeBlob
import com.brarator.chat.media.openExternally

internal suspend fun openAttachment(
    context: Context,
    graph: AppGraph,
    attachment: Attachment,
) {
    // A null uri skips opening without raising any error.
    materializeBlob(
        context,
        graph.backend.fileStore,
        attachment.fileId,
        attachment.name,
        attachment.contentType,
    )?.let { uri ->
        openExternally(context, uri, attachment.contentType)
    }
}
