/*
 * Holds one report section's entries behind a lock on the list, with a volatile duration that is
 * set separately.
 */
package com.brarator.android.fieldtest

/**
 * A section is a thread-safe list of entries plus a measured duration. Every access to the
 * list is locked.
 */
class Section(val id: String, val title: String) {

    private val items = ArrayList<Entry>()

    /** Measured wall time of this section's tests. -1 = not measured. */
    @Volatile
    var durationMs: Long = -1

    fun add(entry: Entry): Boolean = synchronized(items) { items.add(entry) }

    /**
     * Returns a copy, so callers can iterate while other threads keep adding.
     */
    fun entries(): List<Entry> = synchronized(items) { ArrayList(items) }

    fun results(): List<Entry.Result> = entries().filterIsInstance<Entry.Result>()
}
