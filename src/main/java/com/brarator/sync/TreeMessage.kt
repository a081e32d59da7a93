package com.brarator.sync

/**
 * A decoded tree message.
 */
class TreeMessage(val op: Int, val flags: Int, val network: ByteArray?, val alternatives: List<ByteArray>)
