/*
 * Immutable holder of a timestamp, an optional id, a dirty flag and optional blocked bytes, read
 * as properties.
 */
package com.brarator.dag

class ProjectionState(
    val ts: Long,
    val id: ByteArray?,
    val dirty: Boolean,
    val blocked: ByteArray?,
)
