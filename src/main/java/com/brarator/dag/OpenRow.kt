/*
 * Holds network, id, body and sigs byte arrays, and equality is instance identity.
 */
package com.brarator.dag

class OpenRow(val network: ByteArray, val id: ByteArray, val body: ByteArray, val sigs: ByteArray)
