package com.brarator.chat.dagchat.net

import com.brarator.chat.dagchat.crypto.sha256
import java.util.Collections
import java.util.LinkedHashMap

/** Bounded set of seen payload hashes, used for dedup. */
class SeenCache(private val capacity: Int = 4096) {
    private val set = Collections.newSetFromMap(object : LinkedHashMap<String, Boolean>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>) = size > capacity
    })

    /** Returns true the first time a payload is seen. */
    fun firstSight(bytes: ByteArray): Boolean {
        val h = sha256(bytes).joinToString("") { "%02x".format(it) }
        synchronized(set) { return set.add(h) }
    }
}
