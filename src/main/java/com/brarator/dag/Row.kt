/*
 * Pairs person and body byte arrays with a Long seq, and it is not a data class.
 */
package com.brarator.dag

class Row(val person: ByteArray, val body: ByteArray, val seq: Long)
