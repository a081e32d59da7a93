/*
 * Turns newly changed posts into stored notifications for one user. deriveOnce reads posts past a
 * sequence cursor and drops the user's own posts and typed system posts. For each remaining post,
 * classify picks a kind from channel membership, the per-channel preference in the user's settings
 * JSON, parsed markdown mentions, direct or group channel type and followed threads. The cursor is
 * the only mutable state, and deriveOnce is synchronized so that two calls never process the same
 * cursor at once.
 */
package com.brarator.chat.sync

import com.brarator.chat.core.ChatRepository
import com.brarator.chat.core.UserSettingsStore
import com.brarator.chat.core.id.Id
import com.brarator.chat.core.id.Uuid
import com.brarator.chat.core.model.Notification
import com.brarator.chat.core.model.Post
import com.brarator.chat.markdown.MessageParser
import java.util.Arrays
import org.json.JSONObject

/**
 * Scans posts changed since the last cursor and decides which of them warrant
 * a user-facing notification, based on the recipient's per-channel
 * notification level (mute/all/default), mentions, direct/group channels and
 * thread-follow state.
 */
class NotificationDeriver(
    private val repo: ChatRepository,
    private val settingsStore: UserSettingsStore,
    private val me: Id,
    startCursor: Long,
) {
    /**
     * Starting point passed to getPostsChangedSince on each pass.
     */
    @Volatile private var cursor: Long = startCursor

    private val myUsername: String
        get() = repo.getUser(me)?.username?.lowercase().orEmpty()

    /** Pull newly-arrived posts and notify for any that pass the rules. */
    @Synchronized
    fun deriveOnce() {
        val changed = repo.getPostsChangedSince(cursor)
        if (changed.isEmpty()) return
        // The cursor moves to the largest localSeq in the batch, skipped posts included. It is
        // stored only after the loop, so an exception from addNotification leaves it unchanged and
        // the whole batch is read again.
        var newCursor = cursor
        for (post in changed) {
            if (post.localSeq > newCursor) newCursor = post.localSeq
            if (Arrays.equals(post.userId.bytes, me.bytes)) continue
            if (post.type != null) continue // system messages
            val kind = classify(post) ?: continue
            repo.addNotification(
                Notification(
                    id = Uuid.v7Hybrid(System.currentTimeMillis(), post.id.bytes + me.bytes),
                    userId = me,
                    kind = kind,
                    channelId = post.channelId,
                    postId = post.id,
                    actorId = post.userId,
                    preview = preview(post.message),
                    createAt = post.createAt,
                ),
            )
        }
        cursor = newCursor
    }

    private fun classify(post: Post): String? {
        val channel = repo.getChannel(post.channelId) ?: return null
        val isMember = channel.members.keys.any { Arrays.equals(it.bytes, me.bytes) }
        if (!isMember) return null
        // The preference comes from the settings JSON at notifPrefs keyed by the channel id
        // string. A missing object or key, or any parse error, falls back to default.
        val pref = settingsStore.get(me)?.let {
            try { JSONObject(it).optJSONObject("notifPrefs")
                ?.takeIf { prefs -> prefs.has(channel.id.asString()) }
                ?.getString(channel.id.asString()) } catch (_: Exception) { null }
        } ?: "default"
        val explicitMention = mentionsMe(post.message)
        val isDirect = channel.type == "D" || channel.type == "G"
        val isThreadReply = post.rootId?.let { repo.isThreadFollowed(me, it) } ?: false
        // A mention always notifies; otherwise a muted channel suppresses everything.
        val matched = explicitMention || (pref != "mute" && (isDirect || isThreadReply || pref == "all"))
        if (!matched) return null
        // Cases are checked in priority order, so a mention inside a DM reports mention. For
        // example, pref default with a followed-thread reply and no mention gives reply, while
        // pref mute with the same post gives null.
        return when {
            explicitMention -> "mention"
            isDirect -> "dm"
            isThreadReply -> "reply"
            pref == "all" -> "post"
            else -> null
        }
    }

    private fun mentionsMe(message: String): Boolean {
        val mentions = collectMentions(message)
        if (mentions.isEmpty()) return false
        val myUsername = this.myUsername
        return mentions.any { mention ->
            val key = mention.removePrefix("@").lowercase()
            // The keywords here, channel, everyone and all match every reader. Otherwise the key
            // must equal the username case-insensitively, so @Alice matches alice. An empty
            // username never matches.
            key == "here" || key == "channel" || key == "everyone" || key == "all" ||
                (myUsername.isNotEmpty() && key == myUsername)
        }
    }

    private fun collectMentions(message: String): List<String> {
        val out = ArrayList<String>()
        // Only paragraph, heading, quote and bullet blocks are searched; other block kinds yield
        // no mentions.
        for (block in MessageParser.parse(message)) {
            when (block) {
                is MessageParser.Paragraph -> walkMentions(out, block.spans)
                is MessageParser.Heading -> walkMentions(out, block.spans)
                is MessageParser.Quote -> walkMentions(out, block.spans)
                is MessageParser.Bullet -> walkMentions(out, block.spans)
                else -> {}
            }
        }
        return out
    }

    /**
     * Recurses into emphasis and spoiler children so that nested mentions are found too.
     */
    private fun walkMentions(out: MutableList<String>, spans: List<MessageParser.Span>) {
        for (span in spans) {
            when (span) {
                is MessageParser.MentionSpan -> out.add(span.text)
                is MessageParser.Emphasis -> walkMentions(out, span.children)
                is MessageParser.SpoilerSpan -> walkMentions(out, span.children)
                else -> {}
            }
        }
    }

    private fun preview(message: String): String {
        val collapsed = message.replace(Regex("\\s+"), " ").trim()
        // Whitespace runs become single spaces. Text longer than 120 characters keeps its first
        // 117 plus "...", so a 200-character message yields exactly 120.
        return if (collapsed.length <= 120) collapsed else collapsed.take(117) + "..."
    }
}
