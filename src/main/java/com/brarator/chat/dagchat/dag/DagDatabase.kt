package com.brarator.chat.dagchat.dag

import android.content.Context
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import java.io.File

/**
 * SQLite store backed by a file in the app's files directory; runs `schema.sql` from the assets
 * when the database file does not exist yet.
 */
class DagDatabase(context: Context, dbName: String) {
    /** Monitor guarding the connection; `close()` synchronizes on it and callers may too. */
    val lock = Object()

    private val conn = run {
        val f = File(context.filesDir, dbName)
        // Checked before opening, because opening creates the file; the schema script therefore
        // runs only on the very first open.
        val fresh = !f.exists()
        BundledSQLiteDriver().open(f.absolutePath).also {
            SQLite.execSQL(it, "PRAGMA foreign_keys = ON")
            if (fresh) {
                val schema =
                    context.assets.open("schema.sql").bufferedReader().use { r -> r.readText() }
                for (stmt in splitStatements(schema)) SQLite.execSQL(it, stmt)
            }
        }
    }

    fun execSQL(sql: String) = SQLite.execSQL(conn, sql)

    /** Statement params: Long, Int, String, ByteArray, Boolean->1/0, null->NULL */
    fun exec(sql: String, vararg args: Any?) {
        // Steps once and discards any rows, so this suits statements that return none.
        conn.prepare(sql).use { st -> bindAll(st, args); st.step() }
    }

    fun <T> queryFirst(sql: String, args: Array<out Any?>, map: (Row) -> T?): T? =
        conn.prepare(sql).use { st -> bindAll(st, args); if (st.step()) map(Row(st)) else null }

    /** Call form with the statement params listed inline. */
    @JvmName("queryFirstInline")
    fun <T> queryFirst(sql: String, vararg args: Any?, map: (Row) -> T?): T? = queryFirst(sql, arrayOf<Any?>(*args), map)

    fun queryEach(sql: String, args: Array<out Any?>, row: (Row) -> Unit) {
        conn.prepare(sql).use { st ->
            bindAll(st, args)
            while (st.step()) row(Row(st))
        }
    }

    /** Call form with the statement params listed inline. */
    @JvmName("queryEachInline")
    fun queryEach(sql: String, vararg args: Any?, row: (Row) -> Unit) { queryEach(sql, arrayOf<Any?>(*args), row) }

    fun transaction(block: () -> Unit) {
        // IMMEDIATE takes the write lock at the start, so the block cannot fail later on lock
        // upgrade.
        execSQL("BEGIN IMMEDIATE")
        try { block(); execSQL("COMMIT") } catch (t: Throwable) {
            // A failing ROLLBACK is swallowed so the block's original throwable is the one
            // rethrown.
            runCatching { execSQL("ROLLBACK") }
            throw t
        }
    }

    fun close() = synchronized(lock) { conn.close() }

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

    companion object {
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
                // Whole words are read at once so only exact BEGIN/CASE/END keywords change depth;
                // `BEGINNING` does not.
                if (c.isLetter() || c == '_') {
                    var j = i
                    while (j < n && (noComments[j].isLetterOrDigit() || noComments[j] == '_')) j++
                    val w = noComments.substring(i, j); cur.append(w)
                    // An END with no open BEGIN is ignored so depth never goes negative.
                    when (w.uppercase()) { "BEGIN", "CASE" -> depth++; "END" -> if (depth > 0) depth-- }
                    i = j; continue
                }
                // Blank statements such as `;;` are dropped; e.g. `CREATE TRIGGER t ... BEGIN
                // UPDATE x SET a=1; END;` yields one statement.
                if (c == ';' && depth == 0) { val s = cur.toString().trim(); if (s.isNotEmpty()) out.add(s); cur.setLength(0); i++; continue }
                cur.append(c); i++
            }
            // A final statement without a trailing `;` is still kept.
            val tail = cur.toString().trim(); if (tail.isNotEmpty()) out.add(tail)
            return out
        }
    }
}
