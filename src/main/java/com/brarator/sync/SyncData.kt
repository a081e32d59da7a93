package com.brarator.sync

/** One chunk of a synced item. */
class SyncData(val cls: Int, val id: ByteArray, val count: Int, val index: Int, val total: Int, val chunk: ByteArray)
