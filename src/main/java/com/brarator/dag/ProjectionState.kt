/*
 * Immutable holder of a timestamp, an optional id, a dirty flag and optional blocked bytes, read
 * through getters.
 */
package com.brarator.dag

class ProjectionState(
    private val ts: Long,
    private val id: ByteArray?,
    private val dirty: Boolean,
    private val blocked: ByteArray?,
) {
    fun getTs(): Long = ts
    fun getId(): ByteArray? = id
    fun getDirty(): Boolean = dirty
    fun getBlocked(): ByteArray? = blocked
}
