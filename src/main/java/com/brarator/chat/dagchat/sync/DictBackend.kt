/*
 * Declares the shared-dictionary storage operations: key and timestamp pairs, per-key timestamp
 * and encoding, and ingesting encoded bytes.
 */
package com.brarator.chat.dagchat.sync

import org.json.JSONException

/** The shared-dictionary storage boundary. */
interface DictBackend {
    fun digest(): List<Pair<ByteArray, Long>>
    fun timestampOf(key: ByteArray): Long?
    fun encoded(key: ByteArray): ByteArray?
    @Throws(JSONException::class)
    fun ingest(bytes: ByteArray): Boolean
}
