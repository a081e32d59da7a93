/*
 * Checks that DictStore.digestPairs can call its share filter while another thread uses the same
 * database. One unexpired dictionary row is stored for network {7}. The filter queries the
 * database on a pool thread and waits for it. If digestPairs held the database while calling the
 * filter, that query could not finish, and get would throw after five seconds.
 */
package com.brarator.dag

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class DictStoreTest {
    @get:Rule val dir = TemporaryFolder()

    /** The sync engine's share filter asks the node, whose executor thread needs the database. */
    @Test fun digestPairsAsksShareWithoutHoldingTheDatabase() {
        val db = DagDatabase(dir.root.resolve("chat.db").path)
        val now = System.currentTimeMillis()
        db.exec("INSERT INTO SharedDictionary (Key, NetworkIdHash, Value, Kind, SignerHash, CreatedAt, ExpiresAt, UOVSignature) VALUES (?,?,?,0,?,?,?,?)",
            byteArrayOf(1), byteArrayOf(7), byteArrayOf(2), byteArrayOf(3), now - 1000, now + 60_000, byteArrayOf(4))
        // A broadcaster that does nothing; digestPairs only reads.
        val nothing = object : IDagBroadcaster {
            override fun broadcastTyped(type: Byte, packet: ByteArray) {}
            override fun sendTo(peerId: String, type: Byte, packet: ByteArray) {}
            override fun onSyncTick() {}
            override fun broadcastRendezvous(type: Byte, packet: ByteArray) {}
        }
        val store = DictStore(db, KeyStore(db), { throw IllegalStateException("no identity") }, nothing, {})
        val pairs = store.digestPairs { network ->
            // Another thread reads the database, as ChatNode.isMember does on its executor.
            CompletableFuture.supplyAsync { db.queryFirst("SELECT COUNT(*) AS N FROM SharedDictionary") { it.longOf("N") } }
                .get(5, TimeUnit.SECONDS) == 1L && network.contentEquals(byteArrayOf(7))
        }
        // The one pair returned has key {1}.
        assertEquals(listOf(1.toByte()), pairs.map { it.first.single() })
        db.close()
    }
}
