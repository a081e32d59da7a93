package com.brarator.chat.dagchat.dag

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

/** The call form [DagDatabase] uses for androidx.sqlite's `SQLiteConnection.execSQL` extension. */
internal object SQLite {
    fun execSQL(connection: SQLiteConnection, sql: String) = connection.execSQL(sql)
}
