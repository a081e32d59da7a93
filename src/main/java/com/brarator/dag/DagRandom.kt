/*
 * Each call allocates a new array of count bytes and fills it under the lock; a count of 0 returns
 * an empty array.
 */
package com.brarator.dag

import java.security.SecureRandom

/**
 * Secure random bytes from a single shared [SecureRandom]; access is synchronized.
 */
object DagRandom {

    private val random = SecureRandom()

    fun bytes(count: Int): ByteArray = ByteArray(count).also { synchronized(random) { random.nextBytes(it) } }
}
