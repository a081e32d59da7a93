/*
 * Wraps a SQLiteStatement positioned on a result row. Column names are mapped to indexes once, and
 * values are then read by name; nullable getters return null for SQL NULL.
 */
package com.brarator.chat.dagchat.dag

import androidx.sqlite.SQLiteStatement

/** A row with typed-ish access. Raw column values so hashes/blobs are exact. */
class Row(private val st: SQLiteStatement) {
    private val idx = (0 until st.getColumnCount()).associateBy({ st.getColumnName(it) }, { it })

    fun blobOrNull(name: String): ByteArray? {
        // getValue throws if the name is not a column of the query.
        val i = idx.getValue(name)
        return if (st.isNull(i)) null else st.getBlob(i)
    }
    fun longOf(name: String): Long = st.getLong(idx.getValue(name))
    /**
     * Reads the column as a Long and truncates it to Int.
     */
    fun intOf(name: String): Int = st.getLong(idx.getValue(name)).toInt()
    fun strOrNull(name: String): String? {
        val i = idx.getValue(name)
        return if (st.isNull(i)) null else st.getText(i)
    }
}
