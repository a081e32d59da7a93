/*
 * Keeps a user's local chat state (per-channel read position and favorite flag, saved posts,
 * followed threads, notifications, sidebar categories) plus custom emoji in tables on the node's
 * database. Every query and write runs inside a node.read block. The tables are created when the
 * store is built, so any method can be called right after construction. Mutating methods call
 * notifier.advance() so listeners learn of a change. Notifications and sidebar categories also
 * store the Long it returns as LocalSeq, which lets getNotificationsChangedSince return only rows
 * touched after a caller's cursor.
 */
package com.brarator.chat.dag

import com.brarator.chat.core.ChangeNotifier
import com.brarator.chat.core.id.Id
import com.brarator.chat.core.model.CustomEmoji
import com.brarator.chat.core.model.Notification
import com.brarator.chat.core.model.SidebarCategory
import com.brarator.chat.core.model.UserChannelState
import com.brarator.chat.dagchat.dag.ChatNode
import com.brarator.chat.dagchat.dag.DagDatabase
import com.brarator.chat.dagchat.dag.Row

/**
 * Ids are stored as BLOBs through Id.bytes and rebuilt with Id.ofBytes, and booleans are stored as
 * the integers 1 or 0.
 */
class LocalStateStore(private val node: ChatNode, private val notifier: ChangeNotifier) {

    init {
        // Runs table creation in the constructor so every later call finds its tables; IF NOT
        // EXISTS leaves an existing database unchanged.
        node.read(::createTables)
    }

    private fun createTables(db: DagDatabase) {
        // The composite key allows one row per user and channel, which is what lets
        // upsertUserChannelState replace a row rather than add a second one.
        db.execSQL("""CREATE TABLE IF NOT EXISTS LocalChannelState (
            UserId BLOB NOT NULL, ChannelId BLOB NOT NULL,
            LastReadSeq INTEGER NOT NULL DEFAULT 0, Favorite INTEGER NOT NULL DEFAULT 0,
            LastViewedAt INTEGER NOT NULL DEFAULT 0,
            PRIMARY KEY (UserId, ChannelId))""")
        db.execSQL("""CREATE TABLE IF NOT EXISTS LocalSavedPost (
            UserId BLOB NOT NULL, PostId BLOB NOT NULL, PRIMARY KEY (UserId, PostId))""")
        db.execSQL("""CREATE TABLE IF NOT EXISTS LocalFollowedThread (
            UserId BLOB NOT NULL, RootId BLOB NOT NULL, PRIMARY KEY (UserId, RootId))""")
        db.execSQL("""CREATE TABLE IF NOT EXISTS LocalNotification (
            Id BLOB PRIMARY KEY, UserId BLOB NOT NULL, Kind TEXT NOT NULL,
            ChannelId BLOB NOT NULL, PostId BLOB NOT NULL, ActorId BLOB NOT NULL,
            Preview TEXT NOT NULL DEFAULT '', CreateAt INTEGER NOT NULL DEFAULT 0,
            IsRead INTEGER NOT NULL DEFAULT 0, LocalSeq INTEGER NOT NULL DEFAULT 0)""")
        // ChannelIds holds a comma-joined list of Id strings, written by upsertSidebarCategory and
        // split back in mapCategory.
        db.execSQL("""CREATE TABLE IF NOT EXISTS LocalSidebarCategory (
            Id BLOB PRIMARY KEY, UserId BLOB NOT NULL, DisplayName TEXT NOT NULL DEFAULT '',
            Type TEXT NOT NULL DEFAULT '', Sorting TEXT NOT NULL DEFAULT 'manual',
            Collapsed INTEGER NOT NULL DEFAULT 0, OrderIdx INTEGER NOT NULL DEFAULT 0,
            ChannelIds TEXT NOT NULL DEFAULT '', LocalSeq INTEGER NOT NULL DEFAULT 0)""")
        // Emoji are keyed only by Name, with no user column, so every user of this database sees
        // the same set.
        db.execSQL("""CREATE TABLE IF NOT EXISTS LocalCustomEmoji (
            Name TEXT PRIMARY KEY, FileId TEXT NOT NULL)""")
    }

    // ---- read-state ----

    fun getUserChannelState(userId: Id, channelId: Id): UserChannelState = node.read { db ->
        db.queryFirst("SELECT * FROM LocalChannelState WHERE UserId = ? AND ChannelId = ?",
            userId.bytes, channelId.bytes) {
            // Only a stored value of exactly 1 reads back as favorite. When no row matches,
            // queryFirst yields null and a default state for the pair is returned instead.
            UserChannelState(userId, channelId, it.longOf("LastReadSeq"), it.longOf("Favorite") == 1L, it.longOf("LastViewedAt"))
        } ?: UserChannelState(userId, channelId)
    }

    fun getUserChannelStates(userId: Id): List<UserChannelState> = node.read { db ->
        val out = ArrayList<UserChannelState>()
        db.queryEach("SELECT * FROM LocalChannelState WHERE UserId = ?", userId.bytes) {
            out.add(UserChannelState(userId, Id.ofBytes(it.blobOrNull("ChannelId")!!),
                it.longOf("LastReadSeq"), it.longOf("Favorite") == 1L, it.longOf("LastViewedAt")))
        }
        out
    }

    fun upsertUserChannelState(s: UserChannelState): UserChannelState {
        // INSERT OR REPLACE overwrites every column of the (UserId, ChannelId) row, so callers
        // must pass the full state, not just the field they changed.
        node.read { db ->
            db.exec(
                "INSERT OR REPLACE INTO LocalChannelState (UserId, ChannelId, LastReadSeq, Favorite, LastViewedAt) VALUES (?,?,?,?,?)",
                s.userId.bytes, s.channelId.bytes, s.lastReadSeq, if (s.favorite) 1L else 0L, s.lastViewedAt)
        }
        // Advances only after the write has finished, so anyone woken by the change reads the new
        // row.
        notifier.advance()
        return s
    }

    // ---- saved posts ----

    fun getSavedPosts(userId: Id): Set<Id> = node.read { db ->
        val out = HashSet<Id>()
        db.queryEach("SELECT PostId FROM LocalSavedPost WHERE UserId = ?", userId.bytes) {
            out.add(Id.ofBytes(it.blobOrNull("PostId")!!))
        }
        out
    }

    fun toggleSavedPost(userId: Id, postId: Id): Boolean {
        // The existence check and the write run in one node.read block. The result is the state
        // after the call: for example, true when the post was not saved before.
        val nowSaved = node.read { db ->
            val exists = db.queryFirst("SELECT 1 FROM LocalSavedPost WHERE UserId = ? AND PostId = ?",
                userId.bytes, postId.bytes) { true } ?: false
            if (exists) {
                db.exec("DELETE FROM LocalSavedPost WHERE UserId = ? AND PostId = ?", userId.bytes, postId.bytes)
                false
            } else {
                db.exec("INSERT INTO LocalSavedPost (UserId, PostId) VALUES (?,?)", userId.bytes, postId.bytes)
                true
            }
        }
        notifier.advance()
        return nowSaved
    }

    // ---- thread follows ----

    fun getFollowedThreads(userId: Id): Set<Id> = node.read { db ->
        val out = HashSet<Id>()
        db.queryEach("SELECT RootId FROM LocalFollowedThread WHERE UserId = ?", userId.bytes) {
            out.add(Id.ofBytes(it.blobOrNull("RootId")!!))
        }
        out
    }

    fun isThreadFollowed(userId: Id, rootId: Id): Boolean = node.read { db ->
        db.queryFirst("SELECT 1 FROM LocalFollowedThread WHERE UserId = ? AND RootId = ?",
            userId.bytes, rootId.bytes) { true } ?: false
    }

    fun setThreadFollow(userId: Id, rootId: Id, followed: Boolean): Boolean {
        // INSERT OR IGNORE makes following an already followed thread a no-op, and deleting a
        // missing row changes nothing, so repeating a call still leaves one row or none.
        node.read { db ->
            if (followed) db.exec("INSERT OR IGNORE INTO LocalFollowedThread (UserId, RootId) VALUES (?,?)", userId.bytes, rootId.bytes)
            else db.exec("DELETE FROM LocalFollowedThread WHERE UserId = ? AND RootId = ?", userId.bytes, rootId.bytes)
        }
        notifier.advance()
        // Returns the requested flag, not whether a row was actually added or removed.
        return followed
    }

    // ---- notifications ----

    fun addNotification(n: Notification): Notification {
        // The sequence is taken inside the read block, before the insert, so the stored LocalSeq
        // matches the copy that is returned. A reader holding any earlier cursor picks this row up.
        val stamped = node.read { db ->
            val seq = notifier.advance()
            // Replacing on the same Id overwrites an earlier notification and gives it the new
            // sequence.
            val row = n.copy(localSeq = seq)
            db.exec(
                "INSERT OR REPLACE INTO LocalNotification (Id, UserId, Kind, ChannelId, PostId, ActorId, Preview, CreateAt, IsRead, LocalSeq) VALUES (?,?,?,?,?,?,?,?,?,?)",
                row.id.bytes, row.userId.bytes, row.kind, row.channelId.bytes, row.postId.bytes,
                row.actorId.bytes, row.preview, row.createAt, if (row.isRead) 1L else 0L, seq)
            row
        }
        return stamped
    }

    /**
     * A null cursor makes readNotifications skip the LocalSeq filter and return every notification
     * of the user.
     */
    fun getNotifications(userId: Id): List<Notification> = node.read { db -> readNotifications(db, userId, null) }

    fun getNotificationsChangedSince(userId: Id, cursor: Long): List<Notification> = node.read { db ->
        readNotifications(db, userId, cursor)
    }

    private fun readNotifications(db: DagDatabase, userId: Id, cursor: Long?): List<Notification> {
        val out = ArrayList<Notification>()
        // The cursor filter is strict. For cursor 5, rows with LocalSeq 5 and 7 yield only the row
        // at 7, so passing the highest LocalSeq already seen returns only newer changes.
        val sql = "SELECT * FROM LocalNotification WHERE UserId = ?" +
            (if (cursor != null) " AND LocalSeq > ?" else "")
        // The argument array must match the placeholders: one for the user id, and a second only
        // when the cursor clause was added.
        val args: Array<Any?> = if (cursor != null) arrayOf(userId.bytes, cursor) else arrayOf(userId.bytes)
        db.queryEach(sql, *args) {
            out.add(Notification(
                Id.ofBytes(it.blobOrNull("Id")!!), userId, it.strOrNull("Kind") ?: "",
                Id.ofBytes(it.blobOrNull("ChannelId")!!), Id.ofBytes(it.blobOrNull("PostId")!!),
                Id.ofBytes(it.blobOrNull("ActorId")!!), it.strOrNull("Preview") ?: "",
                it.longOf("CreateAt"), it.longOf("IsRead") == 1L, it.longOf("LocalSeq")))
        }
        return out
    }

    fun markNotificationRead(userId: Id, notificationId: Id) {
        // Marking a notification read also gives its row a fresh LocalSeq, so
        // getNotificationsChangedSince reports the change to cursors taken earlier.
        node.read { db ->
            db.exec("UPDATE LocalNotification SET IsRead = 1, LocalSeq = ? WHERE UserId = ? AND Id = ?",
                notifier.advance(), userId.bytes, notificationId.bytes)
        }
    }

    fun markAllNotificationsRead(userId: Id) {
        // Only unread rows get the new sequence, and they all share that one value. Rows already
        // read keep their older LocalSeq and are not reported again.
        node.read { db ->
            db.exec("UPDATE LocalNotification SET IsRead = 1, LocalSeq = ? WHERE UserId = ? AND IsRead = 0",
                notifier.advance(), userId.bytes)
        }
    }

    // ---- sidebar categories ----

    fun getSidebarCategories(userId: Id): List<SidebarCategory> = node.read { db ->
        val out = ArrayList<SidebarCategory>()
        // OrderIdx sets the display order; rows with equal OrderIdx come back in no defined order.
        db.queryEach("SELECT * FROM LocalSidebarCategory WHERE UserId = ? ORDER BY OrderIdx ASC",
            userId.bytes) { out.add(mapCategory(it, userId)) }
        out
    }

    /**
     * No user id is passed in, so the owner is taken from the row's UserId column. Returns null
     * when no category has that id.
     */
    fun getSidebarCategory(categoryId: Id): SidebarCategory? = node.read { db ->
        db.queryFirst("SELECT * FROM LocalSidebarCategory WHERE Id = ?", categoryId.bytes) { mapCategory(it, Id.ofBytes(it.blobOrNull("UserId")!!)) }
    }

    fun upsertSidebarCategory(c: SidebarCategory): SidebarCategory {
        // The sequence is taken before the write, so the stored LocalSeq and the returned copy
        // carry the same value.
        val seq = notifier.advance()
        node.read { db ->
            db.exec(
                "INSERT OR REPLACE INTO LocalSidebarCategory (Id, UserId, DisplayName, Type, Sorting, Collapsed, OrderIdx, ChannelIds, LocalSeq) VALUES (?,?,?,?,?,?,?,?,?)",
                c.id.bytes, c.userId.bytes, c.displayName, c.type, c.sorting,
                if (c.collapsed) 1L else 0L, c.order.toLong(), c.channelIds.joinToString(",") { it.asString() }, seq)
        }
        // Advances again after the write: a sync woken by the first advance may have read the
        // categories before the row was written, and would otherwise wait for another change.
        notifier.advance()
        return c.copy(localSeq = seq)
    }

    /**
     * A delete leaves no row carrying a LocalSeq, so it is signalled only through
     * notifier.advance().
     */
    fun deleteSidebarCategory(categoryId: Id) {
        node.read { db -> db.exec("DELETE FROM LocalSidebarCategory WHERE Id = ?", categoryId.bytes) }
        notifier.advance()
    }

    /**
     * Missing text columns fall back to the schema defaults, "" and "manual". An empty ChannelIds
     * string splits into one blank entry that the filter drops, giving an empty list, while "a,b"
     * gives two ids parsed with Id.parse. OrderIdx is narrowed from Long to Int.
     */
    private fun mapCategory(r: Row, userId: Id) = SidebarCategory(
        id = Id.ofBytes(r.blobOrNull("Id")!!),
        userId = userId,
        displayName = r.strOrNull("DisplayName") ?: "",
        type = r.strOrNull("Type") ?: "",
        sorting = r.strOrNull("Sorting") ?: "manual",
        collapsed = r.longOf("Collapsed") == 1L,
        order = r.longOf("OrderIdx").toInt(),
        channelIds = (r.strOrNull("ChannelIds") ?: "").split(",").filter { it.isNotBlank() }.map { Id.parse(it) },
        localSeq = r.longOf("LocalSeq"))

    // ---- custom emoji ----

    fun addCustomEmoji(name: String, fileId: String) {
        // Re-adding an existing name replaces its FileId, so each name maps to exactly one file.
        node.read { db -> db.exec("INSERT OR REPLACE INTO LocalCustomEmoji (Name, FileId) VALUES (?,?)", name, fileId) }
        notifier.advance()
    }

    fun getCustomEmojis(): List<CustomEmoji> = node.read { db ->
        val out = ArrayList<CustomEmoji>()
        db.queryEach("SELECT * FROM LocalCustomEmoji") {
            out.add(CustomEmoji(it.strOrNull("Name") ?: "", it.strOrNull("FileId") ?: ""))
        }
        out
    }
}
