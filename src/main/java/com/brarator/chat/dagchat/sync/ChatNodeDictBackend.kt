/*
 * Serves the DictBackend operations from the node's SharedDictionary table, with every query run
 * inside node.read. Entries go out as DictEntry JSON in UTF-8, and incoming JSON is parsed back
 * and handed to node.dictStore.
 */
package com.brarator.chat.dagchat.sync

import com.brarator.chat.dagchat.dag.ChatNode
import com.brarator.chat.dagchat.dag.DictEntry
import org.json.JSONException

/** [DictBackend] adapter over the node's shared dictionary table and dict store. */
class ChatNodeDictBackend(private val node: ChatNode) : DictBackend {

    override fun digest(): List<Pair<ByteArray, Long>> = node.read { db ->
        val out = mutableListOf<Pair<ByteArray, Long>>()
        // Only rows with ExpiresAt at or after now are listed. Rows whose Key is null are skipped.
        db.queryEach("SELECT Key, CreatedAt FROM SharedDictionary WHERE ExpiresAt >= ?", arrayOf(System.currentTimeMillis())) { r ->
            r.blobOrNull("Key")?.let { out.add(it to r.longOf("CreatedAt")) }
        }
        out
    }

    override fun timestampOf(key: ByteArray): Long? = node.read { db ->
        db.queryFirst("SELECT CreatedAt FROM SharedDictionary WHERE Key = ?", arrayOf(key)) { it.longOf("CreatedAt") }
    }

    /**
     * Returns null when no row matches. SignerHash may be null, while NetworkIdHash, Value and
     * UOVSignature are asserted non-null with !!.
     */
    override fun encoded(key: ByteArray): ByteArray? = node.read { db ->
        db.queryFirst("SELECT * FROM SharedDictionary WHERE Key = ?", arrayOf(key)) { r ->
            DictEntry(key, r.blobOrNull("NetworkIdHash")!!, r.blobOrNull("Value")!!, r.intOf("Kind"),
                r.blobOrNull("SignerHash"), r.longOf("CreatedAt"), r.longOf("ExpiresAt"), r.blobOrNull("UOVSignature")!!)
                .toJson().toByteArray(Charsets.UTF_8)
        }
    }

    /**
     * Malformed JSON surfaces as a JSONException from DictEntry.fromJson. Otherwise the result is
     * whatever storeEntry returns.
     */
    @Throws(JSONException::class)
    override fun ingest(bytes: ByteArray): Boolean =
        DictEntry.fromJson(String(bytes, Charsets.UTF_8)).let { entry -> node.read { node.dictStore.storeEntry(entry) } }
}
