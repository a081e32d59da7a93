package com.brarator.chat

import com.brarator.chat.core.dto.AttachmentRequest
import com.brarator.chat.core.dto.CreatePostRequest
import com.brarator.chat.core.id.Id

// Sends a message. A "/" command is run through the SlashCommandService first; when it is
// handled, its result message (or empty text) is posted instead. The draft is cleared afterwards.
internal suspend fun ChatStore.runSendMessage(
    trimmed: String,
    channelId: Id,
    inlineReply: Id?,
    attachments: List<AttachmentRequest>,
) {
    var text = trimmed
    if (text.startsWith("/")) {
        // The whole trimmed line, slash included, goes to the command service.
        val r = slashCommandService.execute(currentUserId, channelId, trimmed)
        // A handled command with a null message still creates a post, with empty text.
        if (r.handled) text = r.message ?: ""
        // not a recognized command -> fall through and send it verbatim.
    }
    // An empty list is sent as null rather than as an empty list.
    val atts = attachments.ifEmpty { null }
    chat.createPost(
        currentUserId, channelId,
        CreatePostRequest(message = text, inlineReplyTo = inlineReply, attachments = atts),
    )
    // Runs only after createPost returns; if it throws, the draft is kept.
    setDraft(channelId, "")
}
