/*
 * Stores 32-byte epoch keys per scope in the EpochKey table of a DagDatabase, each row keyed by
 * scope and a KeyId computed from the key. Both insert paths first look the (scope, KeyId) pair up
 * through get, so repeated adds leave a single row, and only a real insert raises changed. The
 * readers list a scope's keys oldest-first, or newest-first with their times. They can also list
 * the scopes stored with the network kind, or test whether a scope holds any key.
 */
package com.brarator.dag

import com.brarator.protocol.ByteUtil
import com.brarator.protocol.Clock
import com.brarator.protocol.Hashes
import com.brarator.protocol.RingProtocol

/**
 * The network / channel key store. A key is 32 bytes; its KeyId is
 * [idOf]. The message-encryption key for a scope is a KDF of `epochKey || scope`
 * (client-internal), so two scopes under one epoch key derive different keys.
 */
class EpochKeys(private val db: DagDatabase) {

    /** Set to true whenever a new key is stored. */
    @Volatile
    var changed: Boolean = false

    /**
     * Adds an epoch key to a scope and returns its KeyId, or null when the key is
     * not 32 bytes. A duplicate add is ignored (the key is looked up first).
     */
    fun put(scope: ByteArray, scopeKind: Int, key: ByteArray): ByteArray? {
        // Length is checked before hashing, so a 16-byte key returns null with nothing stored and
        // no KeyId computed.
        if (key.size != 32) return null
        val id = idOf(key)
        // Adding the same key twice to one scope gives the same KeyId and finds the earlier row,
        // so the second call skips the insert but still returns the id.
        if (get(scope, id) == null) {
            db.exec(
                "INSERT INTO EpochKey (ScopeId, ScopeKind, KeyId, Key, CreatedAt) " +
                    "VALUES (?,?,?,?,?)",
                scope, scopeKind.toLong(), id, key, Clock.nowMs())
            // Only an actual insert sets this, and nothing in this class clears it, so it stays
            // true once any key is stored.
            changed = true
        }
        return id
    }

    /** Adds an epoch key whose KeyId is already known. */
    fun putWithId(scope: ByteArray, scopeKind: Int, keyId: ByteArray, key: ByteArray) {
        // The caller's keyId is stored as given, without checking it against idOf(key) or the key
        // length.
        if (get(scope, keyId) == null) {
            db.exec(
                "INSERT INTO EpochKey (ScopeId, ScopeKind, KeyId, Key, CreatedAt) " +
                    "VALUES (?,?,?,?,?)",
                scope, scopeKind.toLong(), keyId, key, Clock.nowMs())
            changed = true
        }
    }

    /** Looks up one epoch key by KeyId, or null on a miss. */
    fun get(scope: ByteArray, keyId: ByteArray): ByteArray? {
        return db.queryFirst(
            "SELECT Key FROM EpochKey WHERE ScopeId = ? AND KeyId = ?", scope, keyId) {
            it.blobOrNull("Key")
        }
    }

    /** All keys under a scope — candidate set for decryption. */
    fun all(scope: ByteArray): List<ByteArray> {
        // Rows come back in CreatedAt order, oldest first, and the !! throws if a stored Key is
        // null.
        val output = mutableListOf<ByteArray>()
        db.queryEach(
            "SELECT Key FROM EpochKey WHERE ScopeId = ? ORDER BY CreatedAt", scope) { row ->
            output.add(row.blobOrNull("Key")!!)
        }
        return output
    }

    /** Every key under a scope with its CreatedAt, newest-first. */
    fun allWithTimes(scope: ByteArray): MutableList<Pair<ByteArray, Long>> {
        val output = mutableListOf<Pair<ByteArray, Long>>()
        db.queryEach(
            "SELECT Key, CreatedAt FROM EpochKey WHERE ScopeId = ? ORDER BY CreatedAt DESC",
            scope) { row ->
            output.add(Pair(row.blobOrNull("Key")!!, row.longOf("CreatedAt")))
        }
        return output
    }

    /** Distinct network scopes known (ScopeKind = network). */
    fun networks(): List<ByteArray> {
        val output = mutableListOf<ByteArray>()
        // The literal 0 matches ScopeNetwork, so only rows stored with the network kind are
        // listed, each scope once.
        db.queryEach(
            "SELECT DISTINCT ScopeId FROM EpochKey WHERE ScopeKind = 0") { row ->
            output.add(row.blobOrNull("ScopeId")!!)
        }
        return output
    }

    fun hasAny(scope: ByteArray): Boolean {
        // queryFirst yields the lambda's true when a row exists and null when none does, and the
        // elvis turns that null into false.
        return db.queryFirst("SELECT 1 FROM EpochKey WHERE ScopeId = ? LIMIT 1", scope) { true }
            ?: false
    }

    companion object {
        /**
         * These values are written to the ScopeKind column by put and putWithId, and networks()
         * filters on the network value.
         */
        const val ScopeNetwork = 0
        const val ScopeChannel = 1

        /** KeyId of an epoch key (delegated to RingProtocol). */
        fun idOf(key: ByteArray): ByteArray = RingProtocol.keyIdOf(key)

        /** The client-internal message key for a scope under an epoch key. */
        fun messageKey(epochKey: ByteArray, scope: ByteArray): ByteArray =
            Hashes.kdf(ByteUtil.concat(epochKey, scope), "brarator/msg/v1", 32)
    }
}
