/*
 * Provides listForCount, which presizes an ArrayList to at most 1024 slots and rejects negative
 * counts; the list still grows past that.
 */
@file:JvmName("SyncProtocolKt")

package com.brarator.sync

/** A list presized for [count] items, capped so an untrusted count cannot
 *  force a huge allocation. */
fun <T> listForCount(count: Int): ArrayList<T> {
    require(count >= 0) { "Non-negative number required. (Parameter 'capacity')" }
    return ArrayList<T>(count.coerceAtMost(1024))
}
