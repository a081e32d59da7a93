package com.brarator.chat.dagchat.sync

/**
 * The local content store a file-sync source drives. heldRoots()/wantedRoots()
 * feed the engine's file-sync have/want.
 */
interface FileBackend {
  fun heldRoots(): List<ByteArray>

  fun wantedRoots(): List<ByteArray>

  fun bytesFor(root: ByteArray): ByteArray?

  fun rootOf(bytes: ByteArray): ByteArray

  fun commit(
    root: ByteArray,
    bytes: ByteArray,
  ): Boolean
}
