/*
 * Holds an id, a Long t, a body and sigs, with equality by instance.
 */
package com.brarator.dag

class Last(val id: ByteArray, val t: Long, val body: ByteArray, val sigs: ByteArray)
