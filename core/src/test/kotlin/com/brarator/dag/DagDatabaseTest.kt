/*
 * Tests DagDatabase on SQLite files in a fresh temporary folder for each test. It checks that a
 * chat database gets its schema on open, while passing false skips the schema. It also checks that
 * exec and queryFirst bind parameters both as varargs and as an array. Finally, it checks that
 * transactions commit across a reopen and that rolling back a savepoint undoes only its own
 * writes.
 */
package com.brarator.dag

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class DagDatabaseTest {
    @get:Rule val dir = TemporaryFolder()

    private fun path(name: String) = dir.root.resolve(name).path

    /**
     * Counts tables with the given name in sqlite_master: 1 if the schema created it, 0 if not.
     */
    private fun tables(db: DagDatabase, name: String) =
        db.queryFirst("SELECT COUNT(*) AS N FROM sqlite_master WHERE type = 'table' AND name = ?", name) { it.longOf("N") }

    private fun blobCount(db: DagDatabase) = db.queryFirst("SELECT COUNT(*) AS N FROM Blob") { longOf("N") }

    @Test fun newChatDatabaseGetsTheSchemaButEndpointsDbDoesNot() {
        DagDatabase(path("chat.db")).use { assertEquals(1L, tables(it, "DAG")) }
        DagDatabase(path("endpoints.db"), false).use { assertEquals(0L, tables(it, "DAG")) }
    }

    @Test fun execAndQueryFirstRoundTripParameters() = DagDatabase(path("chat.db")).use { db ->
        val hash = byteArrayOf(1, 2, 3); val bytes = byteArrayOf(-1, 0, 7)
        db.exec("INSERT INTO Blob (Hash, Kind, Bytes) VALUES (?,?,?)", hash, 2, bytes)
        val row = db.queryFirst("SELECT Kind, Bytes FROM Blob WHERE Hash = ?", arrayOf(hash)) { r ->
            r.intOf("Kind") to r.blobOrNull("Bytes")
        }!!
        assertEquals(2, row.first)
        assertArrayEquals(bytes, row.second)
        // With no matching row, queryFirst returns null and does not run the mapper.
        assertNull(db.queryFirst("SELECT Kind FROM Blob WHERE Hash = ?", byteArrayOf(9)) { it.intOf("Kind") })
    }

    @Test fun transactionCommits() {
        DagDatabase(path("chat.db")).use { db ->
            db.transaction { db.exec("INSERT INTO Blob (Hash, Kind, Bytes) VALUES (?,1,?)", byteArrayOf(1), byteArrayOf(1)) }
        }
        // Reopened: the schema is not run twice and the committed row is there.
        DagDatabase(path("chat.db")).use { assertEquals(1L, blobCount(it)) }
    }

    @Test fun savepointRollbackKeepsTheOuterTransaction() = DagDatabase(path("chat.db")).use { db ->
        db.transaction {
            db.exec("INSERT INTO Blob (Hash, Kind, Bytes) VALUES (?,1,?)", byteArrayOf(1), byteArrayOf(1))
            try {
                db.savepoint {
                    db.exec("INSERT INTO Blob (Hash, Kind, Bytes) VALUES (?,1,?)", byteArrayOf(2), byteArrayOf(2))
                    // Throwing RollbackSignal out of the savepoint undoes the second insert. It is
                    // caught inside the transaction block, so the outer transaction still commits
                    // the first row.
                    throw RollbackSignal(ApplyOutcome.Rejected)
                }
            } catch (_: RollbackSignal) {
            }
        }
        assertEquals(1L, blobCount(db))
        assertEquals(1L, db.queryFirst("SELECT COUNT(*) AS N FROM Blob WHERE Hash = ?", byteArrayOf(1)) { it.longOf("N") })
    }

    /**
     * Closes the database after the block, even when the block throws.
     */
    private inline fun <R> DagDatabase.use(block: (DagDatabase) -> R): R = try { block(this) } finally { close() }
}
