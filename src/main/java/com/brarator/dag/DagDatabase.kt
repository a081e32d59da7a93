/*
 * The node's SQLite store: one connection through androidx.sqlite's bundled driver, opened on a
 * file path. The chat store runs Schema.Sql when its file does not exist yet; a store opened with
 * applySchema = false (endpoints.db) is left to owners that create their own tables. Every call
 * holds one monitor, so a transaction or savepoint keeps other threads out until it ends. Each
 * exec and each rollback raises writeVersion, which read caches compare against.
 */
package com.brarator.dag

import androidx.sqlite.SQLITE_DATA_BLOB
import androidx.sqlite.SQLITE_DATA_FLOAT
import androidx.sqlite.SQLITE_DATA_INTEGER
import androidx.sqlite.SQLITE_DATA_NULL
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import androidx.sqlite.execSQL
import com.brarator.protocol.hex
import java.io.File
import java.util.concurrent.atomic.AtomicLong

/**
 * SQLite store backed by the file at [path]; runs [Schema.Sql] when [applySchema] is set and the
 * file does not exist yet.
 */
class DagDatabase(path: String, applySchema: Boolean = true) {
    /** Monitor guarding the one connection; every call below synchronizes on it. */
    private val lock = Any()

    private val version = AtomicLong()

    /** Raised by every exec, rollback and [noteChanged]; an answer cached at one value is stale at another. */
    val writeVersion: Long get() = version.get()

    private val conn = run {
        // Checked before opening, because opening creates the file; the schema therefore runs
        // only on the very first open.
        val fresh = !File(path).exists()
        BundledSQLiteDriver().open(path).also {
            it.execSQL("PRAGMA foreign_keys = ON")
            if (fresh && applySchema) for (stmt in splitStatements(Schema.Sql)) it.execSQL(stmt)
        }
    }

    /** Marks a change the database does not see (e.g. an in-memory set read together with it). */
    fun noteChanged() {
        version.incrementAndGet()
    }

    /** Statement params: Long, Int, String, ByteArray, Boolean->1/0, Double, null->NULL */
    fun exec(sql: String, vararg args: Any?) = exec(sql, args as Array<out Any?>)

    /** [exec] with the parameters already in an array. */
    @JvmName("execArray")
    fun exec(sql: String, args: Array<out Any?>): Unit = synchronized(lock) {
        // Steps once and discards any rows, so this suits statements that return none.
        try {
            conn.prepare(sql).use { st -> bindAll(st, args); st.step() }
        } finally {
            version.incrementAndGet()
        }
    }

    /**
     * Maps the first row, or gives null when there is none. The row is both the lambda's receiver
     * and its parameter, so `{ it.longOf("N") }`, `{ row -> ... }` and `{ longOf("N") }` all work.
     */
    fun <T> queryFirst(sql: String, vararg args: Any?, map: Row.(Row) -> T?): T? =
        queryFirst(sql, args as Array<out Any?>, map)

    @JvmName("queryFirstArray")
    fun <T> queryFirst(sql: String, args: Array<out Any?>, map: Row.(Row) -> T?): T? = synchronized(lock) {
        conn.prepare(sql).use { st ->
            bindAll(st, args)
            if (st.step()) Row(st, columns(st)).let { it.map(it) } else null
        }
    }

    /** Calls [row] for every row in order; the row is receiver and parameter as in [queryFirst]. */
    fun queryEach(sql: String, vararg args: Any?, row: Row.(Row) -> Unit) =
        queryEach(sql, args as Array<out Any?>, row)

    @JvmName("queryEachArray")
    fun queryEach(sql: String, args: Array<out Any?>, row: Row.(Row) -> Unit): Unit = synchronized(lock) {
        conn.prepare(sql).use { st ->
            bindAll(st, args)
            val names = columns(st)
            while (st.step()) Row(st, names).let { it.row(it) }
        }
    }

    /** Runs [block] in one transaction: committed when it returns, rolled back when it throws. */
    fun transaction(block: () -> Unit): Unit = synchronized(lock) {
        // IMMEDIATE takes the write lock at the start, so the block cannot fail later on lock
        // upgrade.
        conn.execSQL("BEGIN IMMEDIATE")
        try { block(); conn.execSQL("COMMIT") } catch (t: Throwable) {
            // A failing ROLLBACK is swallowed so the block's original throwable is the one
            // rethrown.
            runCatching { conn.execSQL("ROLLBACK") }
            version.incrementAndGet()
            throw t
        }
    }

    /**
     * Runs [block] under a savepoint, inside the current transaction or on its own: kept when it
     * returns; when it throws (e.g. [RollbackSignal]) only its own writes are undone and the
     * throwable is rethrown.
     */
    fun savepoint(block: () -> Unit): Unit = synchronized(lock) {
        conn.execSQL("SAVEPOINT sp")
        try { block(); conn.execSQL("RELEASE sp") } catch (t: Throwable) {
            runCatching { conn.execSQL("ROLLBACK TO sp"); conn.execSQL("RELEASE sp") }
            version.incrementAndGet()
            throw t
        }
    }

    fun close() = synchronized(lock) { conn.close() }

    private fun columns(st: SQLiteStatement): Map<String, Int> =
        (0 until st.getColumnCount()).associateBy({ st.getColumnName(it) }, { it })

    private fun bindAll(st: SQLiteStatement, args: Array<out Any?>) {
        args.forEachIndexed { i, a ->
            val idx = i + 1
            when (a) {
                null -> st.bindNull(idx)
                is Long -> st.bindLong(idx, a)
                is Int -> st.bindLong(idx, a.toLong())
                is Boolean -> st.bindLong(idx, if (a) 1L else 0L)
                is ByteArray -> st.bindBlob(idx, a)
                is String -> st.bindText(idx, a)
                is Double -> st.bindDouble(idx, a)
                else -> st.bindText(idx, a.toString())
            }
        }
    }

    /** A row with typed-ish access, valid only inside the query's lambda. Raw column values so hashes/blobs are exact. */
    class Row internal constructor(private val st: SQLiteStatement, private val idx: Map<String, Int>) {
        fun blobOrNull(name: String): ByteArray? {
            val i = idx.getValue(name)
            return if (st.isNull(i)) null else st.getBlob(i)
        }
        fun longOf(name: String): Long = st.getLong(idx.getValue(name))
        fun intOf(name: String): Int = st.getLong(idx.getValue(name)).toInt()
        fun strOrNull(name: String): String? {
            val i = idx.getValue(name)
            return if (st.isNull(i)) null else st.getText(i)
        }
        fun isNull(name: String): Boolean = st.isNull(idx.getValue(name))

        /** The stored value as it is: Long, Double, String, ByteArray or null. */
        fun valueOrNull(name: String): Any? = valueAt(idx.getValue(name))

        private fun valueAt(i: Int): Any? = when (st.getColumnType(i)) {
            SQLITE_DATA_NULL -> null
            SQLITE_DATA_INTEGER -> st.getLong(i)
            SQLITE_DATA_FLOAT -> st.getDouble(i)
            SQLITE_DATA_BLOB -> st.getBlob(i)
            else -> st.getText(i)
        }

        /** Every column in select order as `name=value`, blobs in hex: equal rows give equal text. */
        override fun toString(): String = (0 until st.getColumnCount()).joinToString(", ", "{", "}") { i ->
            val v = valueAt(i)
            st.getColumnName(i) + "=" + (if (v is ByteArray) v.hex() else v.toString())
        }
    }

    private companion object {
        /** Splits a script into statements, dropping `--` comments and keeping `;` inside `BEGIN...END` blocks. */
        fun splitStatements(raw: String): List<String> {
            // Everything from the first `--` on each line is dropped, wherever it appears.
            val noComments = raw.lineSequence().joinToString("\n") { l ->
                val c = l.indexOf("--"); if (c >= 0) l.substring(0, c) else l
            }
            val out = ArrayList<String>(); val cur = StringBuilder(); var depth = 0; var i = 0
            val n = noComments.length
            while (i < n) {
                val c = noComments[i]
                // Whole words are read at once so only exact BEGIN/CASE/END keywords change depth.
                if (c.isLetter() || c == '_') {
                    var j = i
                    while (j < n && (noComments[j].isLetterOrDigit() || noComments[j] == '_')) j++
                    val w = noComments.substring(i, j); cur.append(w)
                    when (w.uppercase()) { "BEGIN", "CASE" -> depth++; "END" -> if (depth > 0) depth-- }
                    i = j; continue
                }
                if (c == ';' && depth == 0) { val s = cur.toString().trim(); if (s.isNotEmpty()) out.add(s); cur.setLength(0); i++; continue }
                cur.append(c); i++
            }
            // A final statement without a trailing `;` is still kept.
            val tail = cur.toString().trim(); if (tail.isNotEmpty()) out.add(tail)
            return out
        }
    }
}
