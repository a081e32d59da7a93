/*
 * Groups person, statement and seizer byte arrays; as a plain class, it compares by reference.
 */
package com.brarator.dag

class Due(val person: ByteArray, val statement: ByteArray, val seizer: ByteArray)
