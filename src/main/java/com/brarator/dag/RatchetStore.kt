package com.brarator.dag

import com.brarator.protocol.Ratchet

// Per-(scope, key, writer) message-key ratchet chain. The current chain key and the message keys of skipped indices are persisted; a message counter can be consumed exactly once.
class RatchetStore(private val db: DagDatabase, private val epochs: EpochKeys) {

    // Sender-side plaintext cache keyed by node id. Never the key itself.
    fun cachedPlaintext(nodeId: ByteArray): String? =
        db.queryFirst("SELECT Plaintext FROM NodePlaintext WHERE IdHash = ?", arrayOf(nodeId)) { it.strOrNull("Plaintext") }

    fun cachePlaintext(nodeId: ByteArray, plaintext: String) {
        db.exec("INSERT OR REPLACE INTO NodePlaintext (IdHash, Plaintext) VALUES (?,?)", nodeId, plaintext)
    }

    private class ChainState(val next: Long, val chain: ByteArray)

    private fun state(scope: ByteArray, keyId: ByteArray, writer: ByteArray): ChainState? {
        val row = db.queryFirst("SELECT NextIndex, ChainKey FROM RatchetChain WHERE ScopeId = ? AND KeyId = ? AND Writer = ?", arrayOf(scope, keyId, writer)) { it.longOf("NextIndex") to it.blobOrNull("ChainKey") }
        if (row != null) return ChainState(row.first, row.second!!)
        val epoch = epochs.get(scope, keyId) ?: return null
        return ChainState(0, Ratchet.chainStart(epoch, scope, writer))
    }

    // Consumes the message key for `counter`. Returns null on an unknown epoch, a replay, an index behind the chain whose skipped entry is not stored, or one more than MAX_SKIP ahead of it. Out-of-order delivery is handled via the skipped-index store.
    fun take(scope: ByteArray, keyId: ByteArray, writer: ByteArray, counter: Long): ByteArray? {
        val st = state(scope, keyId, writer) ?: return null
        if (counter - st.next > MAX_SKIP) return null
        if (counter < st.next) {
            val stored = db.queryFirst("SELECT MsgKey FROM RatchetSkipped WHERE ScopeId = ? AND KeyId = ? AND Writer = ? AND Idx = ?", arrayOf(scope, keyId, writer, counter)) { it.blobOrNull("MsgKey") }
            if (stored != null) db.exec("DELETE FROM RatchetSkipped WHERE ScopeId = ? AND KeyId = ? AND Writer = ? AND Idx = ?", scope, keyId, writer, counter)
            return stored
        }
        var chain = st.chain
        var msgKey = ByteArray(0)
        for (i in st.next..counter) {
            val (key, following) = Ratchet.step(chain)
            if (i < counter) db.exec("INSERT OR REPLACE INTO RatchetSkipped (ScopeId, KeyId, Writer, Idx, MsgKey) VALUES (?,?,?,?,?)", scope, keyId, writer, i, key)
            else msgKey = key
            chain = following
        }
        db.exec("INSERT OR REPLACE INTO RatchetChain (ScopeId, KeyId, Writer, NextIndex, ChainKey) VALUES (?,?,?,?,?)", scope, keyId, writer, counter + 1, chain)
        return msgKey
    }

    // Derive the message key for a counter without consuming it; a later take still succeeds. A counter behind next is only found if its skipped entry is stored.
    fun peek(scope: ByteArray, keyId: ByteArray, writer: ByteArray, counter: Long): ByteArray? {
        val st = state(scope, keyId, writer) ?: return null
        if (counter < st.next) return db.queryFirst("SELECT MsgKey FROM RatchetSkipped WHERE ScopeId = ? AND KeyId = ? AND Writer = ? AND Idx = ?", arrayOf(scope, keyId, writer, counter)) { it.blobOrNull("MsgKey") }
        var chain = st.chain
        for (i in st.next until counter) chain = Ratchet.step(chain).component2()
        return Ratchet.step(chain).component1()
    }

    // Next per-writer counter for RatchetUse: one past the highest recorded, or 0.
    fun nextCounter(writer: ByteArray, channel: ByteArray, keyId: ByteArray): Long =
        db.queryFirst("SELECT COALESCE(MAX(Counter) + 1, 0) AS N FROM RatchetUse WHERE UserHash = ? AND ChannelIdHash = ? AND KeyId = ?", arrayOf(writer, channel, keyId)) { it.longOf("N") } ?: 0

    companion object {
        const val MAX_SKIP = 2000
    }
}
