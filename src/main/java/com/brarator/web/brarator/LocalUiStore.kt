/*
 * Keeps local UI state in memory and persists it to a JSON file: per-channel read positions,
 * saved, followed and hidden sets, notifications, emojis and settings. Construction loads the
 * file, falling back to empty state on any failure, and starts a daemon thread that calls flush
 * every 500 ms. All access to state goes through read and mutate, which hold one lock. mutate
 * marks the state dirty, so the next flush serializes it under the lock and writes it outside the
 * lock through a temp file and an atomic move. close stops the timer and does one last flush.
 */
package com.brarator.web.brarator

import com.brarator.protocol.json.JsonArray
import com.brarator.protocol.json.JsonNode
import com.brarator.protocol.json.JsonObject
import com.brarator.web.models.CustomEmoji
import com.brarator.web.models.Notification
import java.io.Closeable
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class LocalUiStore(private val path: String) : Closeable {
    /**
     * Mutable snapshot of everything persisted; serialize and deserialize map each field to a
     * capitalized JSON key. The linked collections keep insertion order, so the written JSON lists
     * entries in the order they were added.
     */
    class Data {
        var initialized: Boolean = false
        /**
         * Overwritten by flush with the value from seqSource whenever one is set.
         */
        var seq: Long = 0
        var postCreateSeq: LinkedHashMap<String, Long> = linkedMapOf()
        var channels: LinkedHashMap<String, ChannelLocal> = linkedMapOf()
        var saved: LinkedHashSet<String> = linkedSetOf()
        var followed: LinkedHashSet<String> = linkedSetOf()
        var hidden: LinkedHashSet<String> = linkedSetOf()
        var notifications: MutableList<Notification> = mutableListOf()
        var emojis: MutableList<CustomEmoji> = mutableListOf()
        var settings: String? = null
    }

    /**
     * Per-channel entry, stored under its channel key in Data.channels.
     */
    class ChannelLocal {
        var lastReadSeq: Long = 0
        var favorite: Boolean = false
        var lastViewedAt: Long = 0
    }

    /**
     * Single lock guarding both state and dirty; read, mutate and flush all synchronize on it.
     */
    private val gate = Any()
    /**
     * Set by mutate and by a failed write, and cleared only once flush has serialized; while it is
     * false, flush writes nothing.
     */
    private var dirty = false
    var state: Data = Data()
        private set

    /**
     * Optional supplier consulted on every flush; a value that differs from state.seq replaces it
     * and forces a write even when no mutate happened.
     */
    @Volatile var seqSource: (() -> Long)? = null

    /**
     * One daemon thread, so scheduled flushes never overlap each other and do not keep the process
     * alive.
     */
    private val saver = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "ui-store").apply { isDaemon = true }
    }

    init {
        state = try {
            val file = File(path)
            // A missing file gives empty Data, and so does unreadable text or any exception thrown
            // while deserializing, including the check calls, so construction does not fail on a
            // bad file.
            if (file.exists()) deserialize(file.readText()) else Data()
        } catch (_: Exception) { Data() }
        // The first flush runs 500 ms after construction; with a fixed delay, each later run
        // starts 500 ms after the previous one finishes.
        saver.scheduleWithFixedDelay({ flush() }, 500, 500, TimeUnit.MILLISECONDS)
    }

    /**
     * The lambda receives the live Data, not a copy, so it should not change it or keep references
     * to it after returning.
     */
    fun <T> read(read: (Data) -> T): T = synchronized(gate) { read(state) }

    /**
     * Runs the change under the lock, trims notifications, and marks the state dirty even when the
     * change modified nothing.
     */
    fun <T> mutate(change: (Data) -> T): T = synchronized(gate) {
        val out = change(state)
        // Keep only the newest 500 notifications
        if (state.notifications.size > 500) {
            // With 503 entries this clears indices 0 to 2 from the front, leaving the last 500.
            state.notifications.subList(0, state.notifications.size - 500).clear()
        }
        dirty = true
        out
    }

    fun flush() {
        // Serializing under the lock gives a consistent snapshot; the file I/O below runs outside
        // the lock, so readers and mutators are not held up by disk writes.
        val toWrite: String = synchronized(gate) {
            val fromSource = seqSource?.invoke() ?: state.seq
            if (fromSource != state.seq) {
                state.seq = fromSource
                dirty = true
            }
            // This non-local return leaves flush with nothing written.
            if (!dirty) return
            val serialized = serialize(state)
            // Cleared before the write, so a mutate during the write sets it again and that change
            // goes out on the next tick.
            dirty = false
            serialized
        }
        try {
            // Write to a temp file first, then atomically replace the store file
            val temp = File("$path.tmp")
            temp.writeText(toWrite)
            Files.move(temp.toPath(), File(path).toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE)
        } catch (_: Exception) {
            // Marks the state dirty again so the next scheduled or closing flush retries the whole
            // write.
            synchronized(gate) { dirty = true }
        }
    }

    override fun close() {
        // Interrupts any flush in progress and cancels future runs before the final flush below.
        saver.shutdownNow()
        try { saver.awaitTermination(2, TimeUnit.SECONDS) } catch (_: InterruptedException) {}
        // This final flush runs on the caller's thread and writes any changes made since the last
        // tick.
        flush()
    }

    companion object {
        /**
         * Builds the JSON tree field by field; Settings is written only when non-null, and an
         * emoji's NetworkId only when it is set.
         */
        fun serialize(data: Data): String {
            val root = JsonObject()
            root["Seq"] = data.seq
            root["Initialized"] = data.initialized
            root["PostCreateSeq"] = JsonObject().also { m -> data.postCreateSeq.forEach { (k, v) -> m[k] = v } }
            root["Channels"] = JsonObject().also { m ->
                for ((k, v) in data.channels) {
                    m[k] = JsonObject().also { n ->
                        n["LastReadSeq"] = v.lastReadSeq
                        n["Favorite"] = v.favorite
                        n["LastViewedAt"] = v.lastViewedAt
                    }
                }
            }
            root["Saved"] = stringArray(data.saved)
            root["Followed"] = stringArray(data.followed)
            root["Hidden"] = stringArray(data.hidden)
            root["Notifications"] = JsonArray().also { arr ->
                data.notifications.forEach { n ->
                    arr.add(JsonObject().also { o ->
                        o["Id"] = n.id; o["UserId"] = n.userId; o["Kind"] = n.kind
                        o["ChannelId"] = n.channelId; o["PostId"] = n.postId
                        o["ActorId"] = n.actorId; o["Preview"] = n.preview
                        o["CreateAt"] = n.createAt; o["IsRead"] = n.isRead
                        o["UpdateSeq"] = n.updateSeq
                    })
                }
            }
            root["Emojis"] = JsonArray().also { arr ->
                data.emojis.forEach { e ->
                    arr.add(JsonObject().also { o ->
                        o["Name"] = e.name; o["FileId"] = e.fileId
                        if (e.networkId != null) o["NetworkId"] = e.networkId
                    })
                }
            }
            data.settings?.let { root["Settings"] = it }
            return root.toJsonString()
        }

        private fun stringArray(values: Collection<String>): JsonArray =
            JsonArray().also { arr -> values.forEach { arr.add(it) } }

        /**
         * Unknown keys are ignored and absent keys keep the Data defaults; if parse returns null,
         * the result is empty Data. A missing required key in an emoji or notification throws, as
         * does a null value reached through !!, and the init block turns either into empty Data.
         */
        fun deserialize(text: String): Data {
            val root = JsonNode.parse(text) ?: return Data()
            val o = root.asObject()
            return Data().also { d ->
                for ((key, value) in o) when (key) {
                    "Seq" -> d.seq = value!!.long
                    "Initialized" -> d.initialized = value!!.bool
                    "PostCreateSeq" -> d.postCreateSeq = LinkedHashMap<String, Long>().also { map ->
                        value?.asObject()?.forEach { (k, node) -> map[k] = node!!.long }
                    }
                    "Channels" -> d.channels = LinkedHashMap<String, ChannelLocal>().also { map ->
                        value?.asObject()?.forEach { (k, node) ->
                            map[k] = ChannelLocal().also { c ->
                                for ((ck, cv) in node!!.asObject()) when (ck) {
                                    "LastReadSeq" -> c.lastReadSeq = cv!!.long
                                    "Favorite" -> c.favorite = cv!!.bool
                                    "LastViewedAt" -> c.lastViewedAt = cv!!.long
                                }
                            }
                        }
                    }
                    "Saved" -> d.saved = stringSet(value)
                    "Followed" -> d.followed = stringSet(value)
                    "Hidden" -> d.hidden = stringSet(value)
                    "Notifications" -> d.notifications = ArrayList<Notification>().also { list ->
                        value?.asArray()?.forEach { list.add(notification(it!!.asObject())) }
                    }
                    "Emojis" -> d.emojis = ArrayList<CustomEmoji>().also { list ->
                        value?.asArray()?.forEach { e ->
                            val eo = e!!.asObject()
                            // Both keys must be present; if str still yields null for one, orEmpty
                            // stores an empty string instead.
                            check(eo.containsKey("Name") && eo.containsKey("FileId")) { "required" }
                            list.add(CustomEmoji(str(eo["Name"]).orEmpty(), str(eo["FileId"]).orEmpty(), str(eo["NetworkId"])))
                        }
                    }
                    "Settings" -> d.settings = str(value)
                }
            }
        }

        /**
         * A null value gives an empty set, and duplicate strings in the array collapse into one
         * entry.
         */
        private fun stringSet(value: JsonNode?): LinkedHashSet<String> =
            LinkedHashSet<String>().also { s -> value?.asArray()?.forEach { s.add(it!!.string) } }

        private fun str(node: JsonNode?): String? = node?.string

        /**
         * The six id keys must be present; Preview, CreateAt, IsRead and UpdateSeq are optional
         * and default to an empty string, 0, false and 0.
         */
        private fun notification(o: JsonObject): Notification {
            for (name in listOf("Id", "UserId", "Kind", "ChannelId", "PostId", "ActorId")) {
                check(o.containsKey(name)) { "missing required $name" }
            }
            return Notification(
                id = str(o["Id"]).orEmpty(),
                userId = str(o["UserId"]).orEmpty(),
                kind = str(o["Kind"]).orEmpty(),
                channelId = str(o["ChannelId"]).orEmpty(),
                postId = str(o["PostId"]).orEmpty(),
                actorId = str(o["ActorId"]).orEmpty(),
                preview = if (o.containsKey("Preview")) str(o["Preview"]).orEmpty() else "",
                createAt = o["CreateAt"]?.long ?: 0,
                isRead = o["IsRead"]?.bool ?: false,
                updateSeq = o["UpdateSeq"]?.long ?: 0,
            )
        }
    }
}
